/*
 * Binds the dashboard_account layout: a LinearLayout root holding four TextViews for the account
 * title, current balance, payout rule and total balance. Both inflate methods end in bind, which
 * looks up each TextView by id and fails with a NullPointerException naming the first one it
 * cannot find.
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

public final class DashboardAccountBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView txtAccountTitle;

  @NonNull
  public final TextView txtCurrentBalance;

  @NonNull
  public final TextView txtPayoutRule;

  @NonNull
  public final TextView txtTotalBalance;

  private DashboardAccountBinding(@NonNull LinearLayout rootView,
      @NonNull TextView txtAccountTitle, @NonNull TextView txtCurrentBalance,
      @NonNull TextView txtPayoutRule, @NonNull TextView txtTotalBalance) {
    this.rootView = rootView;
    this.txtAccountTitle = txtAccountTitle;
    this.txtCurrentBalance = txtCurrentBalance;
    this.txtPayoutRule = txtPayoutRule;
    this.txtTotalBalance = txtTotalBalance;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DashboardAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, so the root gets no parent layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DashboardAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and attaches by hand below; a null parent combined with attachToParent
    // set to true throws NullPointerException.
    View root = inflater.inflate(R.layout.dashboard_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DashboardAccountBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup stores its id in id before calling findViewById, so a break out of this block
    // leaves the failing id available for the error message.
    missingId: {
      id = R.id.txt_account_title;
      TextView txtAccountTitle = rootView.findViewById(id);
      if (txtAccountTitle == null) {
        break missingId;
      }

      id = R.id.txt_current_balance;
      TextView txtCurrentBalance = rootView.findViewById(id);
      if (txtCurrentBalance == null) {
        break missingId;
      }

      id = R.id.txt_payout_rule;
      TextView txtPayoutRule = rootView.findViewById(id);
      if (txtPayoutRule == null) {
        break missingId;
      }

      id = R.id.txt_total_balance;
      TextView txtTotalBalance = rootView.findViewById(id);
      if (txtTotalBalance == null) {
        break missingId;
      }

      // This point is reached only when all four lookups succeed; the root is cast to
      // LinearLayout, which throws if it is some other type.
      return new DashboardAccountBinding((LinearLayout) rootView, txtAccountTitle,
          txtCurrentBalance, txtPayoutRule, txtTotalBalance);
    }
    // getResourceName gives "package:type/entry", so a missing txt_payout_rule gives a message
    // ending in ":id/txt_payout_rule"; lookups stop at the first missing view, so only that id is
    // reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
