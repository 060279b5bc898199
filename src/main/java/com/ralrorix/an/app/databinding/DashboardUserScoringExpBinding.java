/*
 * Binds the four text views of the dashboard_user_scoring_exp layout to an instance rooted at a
 * LinearLayout. inflate creates the views and calls bind. bind resolves each ID under the root and
 * either returns a fully populated binding or throws for the first ID that is not found.
 */
package com.ralrorix.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ralrorix.an.app.R;

public final class DashboardUserScoringExpBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView txtHrUser24h;

  @NonNull
  public final TextView txtHrUser5m;

  @NonNull
  public final TextView txtHrUser60m;

  @NonNull
  public final TextView txtLastShareAgo;

  /**
   * Stores the references bind resolved; there is no other way to build an instance.
   */
  private DashboardUserScoringExpBinding(@NonNull LinearLayout rootView,
      @NonNull TextView txtHrUser24h, @NonNull TextView txtHrUser5m,
      @NonNull TextView txtHrUser60m, @NonNull TextView txtLastShareAgo) {
    this.rootView = rootView;
    this.txtHrUser24h = txtHrUser24h;
    this.txtHrUser5m = txtHrUser5m;
    this.txtHrUser60m = txtHrUser60m;
    this.txtLastShareAgo = txtLastShareAgo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DashboardUserScoringExpBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent set to false, the one combination that never
    // calls addView on a null parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DashboardUserScoringExpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater, so the result is always the layout root; the
    // flag only controls the addView call.
    View root = inflater.inflate(R.layout.dashboard_user_scoring_exp, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DashboardUserScoringExpBinding bind(@NonNull View rootView) {
    int id;
    // If any of the four lookups returns null, control breaks from here straight to the throw.
    missingId: {
      id = R.id.txt_hr_user_24h;
      TextView txtHrUser24h = rootView.findViewById(id);
      if (txtHrUser24h == null) {
        break missingId;
      }

      id = R.id.txt_hr_user_5m;
      TextView txtHrUser5m = rootView.findViewById(id);
      if (txtHrUser5m == null) {
        break missingId;
      }

      id = R.id.txt_hr_user_60m;
      TextView txtHrUser60m = rootView.findViewById(id);
      if (txtHrUser60m == null) {
        break missingId;
      }

      id = R.id.txt_last_share_ago;
      TextView txtLastShareAgo = rootView.findViewById(id);
      if (txtLastShareAgo == null) {
        break missingId;
      }

      // The unchecked cast assumes the layout's root element is a LinearLayout.
      return new DashboardUserScoringExpBinding((LinearLayout) rootView, txtHrUser24h, txtHrUser5m,
          txtHrUser60m, txtLastShareAgo);
    }
    // Converts the failing numeric ID into its resource name so the error is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
