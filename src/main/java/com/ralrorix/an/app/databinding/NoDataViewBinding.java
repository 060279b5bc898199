/*
 * Binds the no_data_view layout to a details button, a retry button, an error text view and the
 * root LinearLayout, which is also exposed as rootNoData. inflate builds the tree and calls bind.
 * bind resolves the three child IDs in order, throws on the first one missing, and casts the root
 * for the remaining reference.
 */
package com.ralrorix.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ralrorix.an.app.R;

public final class NoDataViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnErrDetails;

  @NonNull
  public final Button btnTryAgain;

  /**
   * Same object as rootView, taken from the root itself rather than found by ID, so it is present
   * whenever bind returns.
   */
  @NonNull
  public final LinearLayout rootNoData;

  @NonNull
  public final TextView txtError;

  private NoDataViewBinding(@NonNull LinearLayout rootView, @NonNull Button btnErrDetails,
      @NonNull Button btnTryAgain, @NonNull LinearLayout rootNoData, @NonNull TextView txtError) {
    this.rootView = rootView;
    this.btnErrDetails = btnErrDetails;
    this.btnTryAgain = btnTryAgain;
    this.rootNoData = rootNoData;
    this.txtError = txtError;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NoDataViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NoDataViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the view, so bind always receives the layout root.
    View root = inflater.inflate(R.layout.no_data_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NoDataViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btn_err_details;
      Button btnErrDetails = rootView.findViewById(id);
      if (btnErrDetails == null) {
        break missingId;
      }

      id = R.id.btn_try_again;
      Button btnTryAgain = rootView.findViewById(id);
      if (btnTryAgain == null) {
        break missingId;
      }

      // No lookup or null check is needed because the root is the view being bound; id keeps the
      // previous ID at this point.
      LinearLayout rootNoData = (LinearLayout) rootView;

      id = R.id.txt_error;
      TextView txtError = rootView.findViewById(id);
      if (txtError == null) {
        break missingId;
      }

      return new NoDataViewBinding((LinearLayout) rootView, btnErrDetails, btnTryAgain, rootNoData,
          txtError);
    }
    // The reported ID is always btn_err_details, btn_try_again or txt_error, the only IDs ever
    // assigned to id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
