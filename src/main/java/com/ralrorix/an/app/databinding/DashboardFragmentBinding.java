/*
 * Binds the dashboard_fragment layout, a FrameLayout root with a scroll view, swipe-to-refresh
 * container, progress bar, dividers, an accounts container, a footer and five included sections.
 * bind looks up each view in a fixed order. Each included section is wrapped by calling its own
 * binding's bind. The first missing view ends the search with a NullPointerException naming its
 * id. Both inflate methods end in bind.
 */
package com.ralrorix.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.ralrorix.an.app.R;

public final class DashboardFragmentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A plain View with no specific widget type, so callers can only change generic properties such
   * as visibility.
   */
  @NonNull
  public final View dividerRewardExp;

  @NonNull
  public final View dividerUserScoringExp;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * The container for account rows; it is typed as LinearLayout, so whatever fills it can add
   * child views directly.
   */
  @NonNull
  public final LinearLayout rootAccounts;

  /**
   * The five included sections are exposed as their own binding objects rather than as raw views,
   * so callers reach the inner widgets through them, for example
   * rootPoolScoring.txtPoolActiveWorkers.
   */
  @NonNull
  public final DashboardPoolScoringBinding rootPoolScoring;

  @NonNull
  public final DashboardPoolScoringExpBinding rootPoolScoringExp;

  @NonNull
  public final DashboardRewardBinding rootReward;

  @NonNull
  public final DashboardUserScoringBinding rootUserScoring;

  @NonNull
  public final DashboardUserScoringExpBinding rootUserScoringExp;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final TextView txtFooter;

  private DashboardFragmentBinding(@NonNull FrameLayout rootView,
      @NonNull View dividerRewardExp, @NonNull View dividerUserScoringExp,
      @NonNull ProgressBar progressBar, @NonNull LinearLayout rootAccounts,
      @NonNull DashboardPoolScoringBinding rootPoolScoring,
      @NonNull DashboardPoolScoringExpBinding rootPoolScoringExp,
      @NonNull DashboardRewardBinding rootReward,
      @NonNull DashboardUserScoringBinding rootUserScoring,
      @NonNull DashboardUserScoringExpBinding rootUserScoringExp,
      @NonNull NestedScrollView scrollView, @NonNull SwipeRefreshLayout swipeRefreshLayout,
      @NonNull TextView txtFooter) {
    this.rootView = rootView;
    this.dividerRewardExp = dividerRewardExp;
    this.dividerUserScoringExp = dividerUserScoringExp;
    this.progressBar = progressBar;
    this.rootAccounts = rootAccounts;
    this.rootPoolScoring = rootPoolScoring;
    this.rootPoolScoringExp = rootPoolScoringExp;
    this.rootReward = rootReward;
    this.rootUserScoring = rootUserScoring;
    this.rootUserScoringExp = rootUserScoringExp;
    this.scrollView = scrollView;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.txtFooter = txtFooter;
  }

  @NonNull
  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DashboardFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DashboardFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always deferred to the addView call below; a null parent with attachToParent
    // set to true throws there.
    View root = inflater.inflate(R.layout.dashboard_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DashboardFragmentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is updated before every lookup, so the break out of this block reports the exact view
    // that was missing.
    missingId: {
      id = R.id.divider_reward_exp;
      View dividerRewardExp = rootView.findViewById(id);
      if (dividerRewardExp == null) {
        break missingId;
      }

      id = R.id.divider_user_scoring_exp;
      View dividerUserScoringExp = rootView.findViewById(id);
      if (dividerUserScoringExp == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.root_accounts;
      LinearLayout rootAccounts = rootView.findViewById(id);
      if (rootAccounts == null) {
        break missingId;
      }

      id = R.id.root_pool_scoring;
      // Only the included root is checked for null here; the views inside it are checked by the
      // nested bind call that follows.
      View rootPoolScoring = rootView.findViewById(id);
      if (rootPoolScoring == null) {
        break missingId;
      }
      // If a view inside the included section is missing, this nested bind throws its own
      // NullPointerException naming the inner id, so execution never reaches the error message at
      // the end of this method. For example, a missing txt_hr_pool_scoring is reported by
      // DashboardPoolScoringBinding, not here.
      DashboardPoolScoringBinding binding_rootPoolScoring = DashboardPoolScoringBinding.bind(rootPoolScoring);

      id = R.id.root_pool_scoring_exp;
      View rootPoolScoringExp = rootView.findViewById(id);
      if (rootPoolScoringExp == null) {
        break missingId;
      }
      // Like the line above, a missing view inside this section surfaces as an exception from the
      // nested bind, not from this method.
      DashboardPoolScoringExpBinding binding_rootPoolScoringExp = DashboardPoolScoringExpBinding.bind(rootPoolScoringExp);

      id = R.id.root_reward;
      View rootReward = rootView.findViewById(id);
      if (rootReward == null) {
        break missingId;
      }
      DashboardRewardBinding binding_rootReward = DashboardRewardBinding.bind(rootReward);

      id = R.id.root_user_scoring;
      View rootUserScoring = rootView.findViewById(id);
      if (rootUserScoring == null) {
        break missingId;
      }
      DashboardUserScoringBinding binding_rootUserScoring = DashboardUserScoringBinding.bind(rootUserScoring);

      id = R.id.root_user_scoring_exp;
      View rootUserScoringExp = rootView.findViewById(id);
      if (rootUserScoringExp == null) {
        break missingId;
      }
      DashboardUserScoringExpBinding binding_rootUserScoringExp = DashboardUserScoringExpBinding.bind(rootUserScoringExp);

      // The scroll view, refresh container and footer are looked up only after all five sections
      // have bound successfully, so a failure in a section hides any later missing ids.
      id = R.id.scroll_view;
      NestedScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_layout;
      SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.txt_footer;
      TextView txtFooter = rootView.findViewById(id);
      if (txtFooter == null) {
        break missingId;
      }

      // Reached only when all thirteen parts were found; the root is cast to FrameLayout, which
      // throws if the layout's root is some other type.
      return new DashboardFragmentBinding((FrameLayout) rootView, dividerRewardExp,
          dividerUserScoringExp, progressBar, rootAccounts, binding_rootPoolScoring,
          binding_rootPoolScoringExp, binding_rootReward, binding_rootUserScoring,
          binding_rootUserScoringExp, scrollView, swipeRefreshLayout, txtFooter);
    }
    // Only ids of direct lookups reach this message, for example "package:id/txt_footer" when the
    // footer is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
