/*
 * Binds the dashboard_pool_scoring layout, a LinearLayout section with an expand button, a
 * StackedProgressBar and three TextViews. The inflate methods build the layout and pass it to
 * bind. bind finds each child by id in a fixed order and throws a NullPointerException naming the
 * first missing one. DashboardFragmentBinding also calls this bind on its included pool-scoring
 * root.
 */
package com.ralrorix.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ralrorix.an.app.R;
import com.ralrorix.an.app.view.StackedProgressBar;

public final class DashboardPoolScoringBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnExpandPoolScoring;

  /**
   * Uses the app's own StackedProgressBar view class, so the layout must declare that exact class
   * under this id; findViewById's generic return is assigned without an explicit cast.
   */
  @NonNull
  public final StackedProgressBar stackedProgressBarRoundProbability;

  @NonNull
  public final TextView txtCurrentRoundDuration;

  @NonNull
  public final TextView txtHrPoolScoring;

  @NonNull
  public final TextView txtPoolActiveWorkers;

  private DashboardPoolScoringBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnExpandPoolScoring,
      @NonNull StackedProgressBar stackedProgressBarRoundProbability,
      @NonNull TextView txtCurrentRoundDuration, @NonNull TextView txtHrPoolScoring,
      @NonNull TextView txtPoolActiveWorkers) {
    this.rootView = rootView;
    this.btnExpandPoolScoring = btnExpandPoolScoring;
    this.stackedProgressBarRoundProbability = stackedProgressBarRoundProbability;
    this.txtCurrentRoundDuration = txtCurrentRoundDuration;
    this.txtHrPoolScoring = txtHrPoolScoring;
    this.txtPoolActiveWorkers = txtPoolActiveWorkers;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DashboardPoolScoringBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DashboardPoolScoringBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the parent only contributes layout parameters; when
    // attachToParent is true it is attached by hand below and parent must not be null.
    View root = inflater.inflate(R.layout.dashboard_pool_scoring, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DashboardPoolScoringBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step saves the id before the lookup, so a break out of the block leaves the id of the
    // first missing view.
    missingId: {
      id = R.id.btn_expand_pool_scoring;
      ImageButton btnExpandPoolScoring = rootView.findViewById(id);
      if (btnExpandPoolScoring == null) {
        break missingId;
      }

      id = R.id.stacked_progress_bar_round_probability;
      // A view under this id that is not a StackedProgressBar causes a ClassCastException at this
      // assignment, not the missing-view exception.
      StackedProgressBar stackedProgressBarRoundProbability = rootView.findViewById(id);
      if (stackedProgressBarRoundProbability == null) {
        break missingId;
      }

      id = R.id.txt_current_round_duration;
      TextView txtCurrentRoundDuration = rootView.findViewById(id);
      if (txtCurrentRoundDuration == null) {
        break missingId;
      }

      id = R.id.txt_hr_pool_scoring;
      TextView txtHrPoolScoring = rootView.findViewById(id);
      if (txtHrPoolScoring == null) {
        break missingId;
      }

      id = R.id.txt_pool_active_workers;
      TextView txtPoolActiveWorkers = rootView.findViewById(id);
      if (txtPoolActiveWorkers == null) {
        break missingId;
      }

      // Reached only when all five lookups succeed; the root cast throws ClassCastException if the
      // included root is not a LinearLayout.
      return new DashboardPoolScoringBinding((LinearLayout) rootView, btnExpandPoolScoring,
          stackedProgressBarRoundProbability, txtCurrentRoundDuration, txtHrPoolScoring,
          txtPoolActiveWorkers);
    }
    // When called from DashboardFragmentBinding, this exception leaves that method too, so the
    // caller's message names an id inside this section, for example
    // "package:id/txt_current_round_duration".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
