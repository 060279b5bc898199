/*
 * Binds the five child views of the dashboard_reward layout, an expand button and four text
 * fields, to final fields on an instance. inflate builds the tree and calls bind, which checks
 * each ID in turn and throws on the first one absent, so a returned instance never holds a null
 * reference.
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

public final class DashboardRewardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnExpandReward;

  @NonNull
  public final TextView txtAllTime;

  @NonNull
  public final TextView txtTotalBalance;

  @NonNull
  public final TextView txtUnconfirmed;

  @NonNull
  public final TextView txtYesterday;

  private DashboardRewardBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnExpandReward, @NonNull TextView txtAllTime,
      @NonNull TextView txtTotalBalance, @NonNull TextView txtUnconfirmed,
      @NonNull TextView txtYesterday) {
    this.rootView = rootView;
    this.btnExpandReward = btnExpandReward;
    this.txtAllTime = txtAllTime;
    this.txtTotalBalance = txtTotalBalance;
    this.txtUnconfirmed = txtUnconfirmed;
    this.txtYesterday = txtYesterday;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DashboardRewardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DashboardRewardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here the parent only shapes the root's layout parameters. Attachment, if requested, is the
    // separate addView call, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dashboard_reward, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DashboardRewardBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks to the throw after this block, with id still set to the ID that was
    // not found.
    missingId: {
      id = R.id.btn_expand_reward;
      ImageButton btnExpandReward = rootView.findViewById(id);
      if (btnExpandReward == null) {
        break missingId;
      }

      id = R.id.txt_all_time;
      TextView txtAllTime = rootView.findViewById(id);
      if (txtAllTime == null) {
        break missingId;
      }

      id = R.id.txt_total_balance;
      TextView txtTotalBalance = rootView.findViewById(id);
      if (txtTotalBalance == null) {
        break missingId;
      }

      id = R.id.txt_unconfirmed;
      TextView txtUnconfirmed = rootView.findViewById(id);
      if (txtUnconfirmed == null) {
        break missingId;
      }

      id = R.id.txt_yesterday;
      TextView txtYesterday = rootView.findViewById(id);
      if (txtYesterday == null) {
        break missingId;
      }

      // This cast view is both the constructor's root argument and the result of getRoot.
      return new DashboardRewardBinding((LinearLayout) rootView, btnExpandReward, txtAllTime,
          txtTotalBalance, txtUnconfirmed, txtYesterday);
    }
    // Builds the message from the resource name of the missing ID; for example, a missing
    // txt_yesterday is reported by its full id/txt_yesterday name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
