/*
 * Binds the dashboard_user_scoring layout, whose root is a FrameLayout, to an expand button, three
 * image views and four text views. Each inflate overload builds the tree and forwards its root to
 * bind. bind looks up the eight IDs in order, and the first absent one aborts with a
 * NullPointerException that names it. Once built, the binding only exposes the references, so
 * reading a field never repeats the lookup.
 */
package com.ralrorix.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ralrorix.an.app.R;

public final class DashboardUserScoringBinding implements ViewBinding {
  /**
   * Typed FrameLayout; bind casts the inflated root to it, so the layout's top element must be a
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnExpandUserScoring;

  @NonNull
  public final ImageView imgMoniLowWorkers;

  @NonNull
  public final ImageView imgMoniOffWorkers;

  @NonNull
  public final ImageView imgMoniOkWorkers;

  @NonNull
  public final TextView txtHrUserScoring;

  @NonNull
  public final TextView txtMoniLowWorkers;

  @NonNull
  public final TextView txtMoniOffWorkers;

  @NonNull
  public final TextView txtMoniOkWorkers;

  /**
   * Each parameter comes from a successful findViewById in bind, so none is null when stored.
   */
  private DashboardUserScoringBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnExpandUserScoring, @NonNull ImageView imgMoniLowWorkers,
      @NonNull ImageView imgMoniOffWorkers, @NonNull ImageView imgMoniOkWorkers,
      @NonNull TextView txtHrUserScoring, @NonNull TextView txtMoniLowWorkers,
      @NonNull TextView txtMoniOffWorkers, @NonNull TextView txtMoniOkWorkers) {
    this.rootView = rootView;
    this.btnExpandUserScoring = btnExpandUserScoring;
    this.imgMoniLowWorkers = imgMoniLowWorkers;
    this.imgMoniOffWorkers = imgMoniOffWorkers;
    this.imgMoniOkWorkers = imgMoniOkWorkers;
    this.txtHrUserScoring = txtHrUserScoring;
    this.txtMoniLowWorkers = txtMoniLowWorkers;
    this.txtMoniOffWorkers = txtMoniOffWorkers;
    this.txtMoniOkWorkers = txtMoniOkWorkers;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DashboardUserScoringBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attachment; the caller must add
    // getRoot to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DashboardUserScoringBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is the layout root; with attachToRoot set to
    // true, the inflater would return the parent instead.
    View root = inflater.inflate(R.layout.dashboard_user_scoring, parent, false);
    if (attachToParent) {
      // Only this branch touches parent, so a null parent is allowed only when attachToParent is
      // false.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DashboardUserScoringBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in declaration order; if several views are missing, only the first in this
    // order, starting from btn_expand_user_scoring, is reported.
    missingId: {
      id = R.id.btn_expand_user_scoring;
      ImageButton btnExpandUserScoring = rootView.findViewById(id);
      if (btnExpandUserScoring == null) {
        break missingId;
      }

      id = R.id.img_moni_low_workers;
      ImageView imgMoniLowWorkers = rootView.findViewById(id);
      if (imgMoniLowWorkers == null) {
        break missingId;
      }

      id = R.id.img_moni_off_workers;
      ImageView imgMoniOffWorkers = rootView.findViewById(id);
      if (imgMoniOffWorkers == null) {
        break missingId;
      }

      id = R.id.img_moni_ok_workers;
      ImageView imgMoniOkWorkers = rootView.findViewById(id);
      if (imgMoniOkWorkers == null) {
        break missingId;
      }

      id = R.id.txt_hr_user_scoring;
      TextView txtHrUserScoring = rootView.findViewById(id);
      if (txtHrUserScoring == null) {
        break missingId;
      }

      id = R.id.txt_moni_low_workers;
      TextView txtMoniLowWorkers = rootView.findViewById(id);
      if (txtMoniLowWorkers == null) {
        break missingId;
      }

      id = R.id.txt_moni_off_workers;
      TextView txtMoniOffWorkers = rootView.findViewById(id);
      if (txtMoniOffWorkers == null) {
        break missingId;
      }

      id = R.id.txt_moni_ok_workers;
      TextView txtMoniOkWorkers = rootView.findViewById(id);
      if (txtMoniOkWorkers == null) {
        break missingId;
      }

      // Reached only after all eight lookups succeed.
      return new DashboardUserScoringBinding((FrameLayout) rootView, btnExpandUserScoring,
          imgMoniLowWorkers, imgMoniOffWorkers, imgMoniOkWorkers, txtHrUserScoring,
          txtMoniLowWorkers, txtMoniOffWorkers, txtMoniOkWorkers);
    }
    // id still holds the ID of the failed lookup, because each assignment to it comes just before
    // its own check.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
