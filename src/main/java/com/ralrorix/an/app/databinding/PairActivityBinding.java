/*
 * Gives typed, non-null access to the six views of the pair_activity layout under a
 * CoordinatorLayout root. inflate builds the view tree and hands it to bind, which looks up each
 * view by id and builds the binding only when every one is found. Otherwise bind throws a
 * NullPointerException naming the first missing id. Callers use getRoot() as the content view and
 * the public fields after that.
 */
package com.ralrorix.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.ralrorix.an.app.R;

public final class PairActivityBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Button btnEnterCode;

  @NonNull
  public final Button btnScanQrCode;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final NestedScrollView rootContent;

  @NonNull
  public final TextView txtDesc;

  private PairActivityBinding(@NonNull CoordinatorLayout rootView, @NonNull Button btnEnterCode,
      @NonNull Button btnScanQrCode, @NonNull ImageView imgLogo, @NonNull ProgressBar progressBar,
      @NonNull NestedScrollView rootContent, @NonNull TextView txtDesc) {
    this.rootView = rootView;
    this.btnEnterCode = btnEnterCode;
    this.btnScanQrCode = btnScanQrCode;
    this.imgLogo = imgLogo;
    this.progressBar = progressBar;
    this.rootContent = rootContent;
    this.txtDesc = txtDesc;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PairActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PairActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout params here; attaching happens below and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.pair_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PairActivityBinding bind(@NonNull View rootView) {
    // id is reassigned before each lookup, so after a break it still holds the id that failed and
    // the message can name it. Lookups run in field order, so with both buttons missing only
    // btn_enter_code is reported.
    int id;
    missingId: {
      id = R.id.btn_enter_code;
      Button btnEnterCode = rootView.findViewById(id);
      if (btnEnterCode == null) {
        break missingId;
      }

      id = R.id.btn_scan_qr_code;
      Button btnScanQrCode = rootView.findViewById(id);
      if (btnScanQrCode == null) {
        break missingId;
      }

      id = R.id.img_logo;
      ImageView imgLogo = rootView.findViewById(id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.root_content;
      NestedScrollView rootContent = rootView.findViewById(id);
      if (rootContent == null) {
        break missingId;
      }

      id = R.id.txt_desc;
      TextView txtDesc = rootView.findViewById(id);
      if (txtDesc == null) {
        break missingId;
      }

      // The root is cast, not looked up, so a root of another type throws ClassCastException here,
      // after all lookups have passed.
      return new PairActivityBinding((CoordinatorLayout) rootView, btnEnterCode, btnScanQrCode,
          imgLogo, progressBar, rootContent, txtDesc);
    }
    // getResourceName turns the numeric id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
