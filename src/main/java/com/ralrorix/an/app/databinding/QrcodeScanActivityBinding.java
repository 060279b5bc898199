/*
 * Binds the qrcode_scan_activity layout: a FrameLayout root holding one SurfaceView. inflate
 * creates the tree and passes it to bind, which finds the surface_view child and throws a
 * NullPointerException naming that id when it is absent.
 */
package com.ralrorix.an.app.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ralrorix.an.app.R;

public final class QrcodeScanActivityBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final SurfaceView surfaceView;

  private QrcodeScanActivityBinding(@NonNull FrameLayout rootView,
      @NonNull SurfaceView surfaceView) {
    this.rootView = rootView;
    this.surfaceView = surfaceView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QrcodeScanActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QrcodeScanActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; adding to it happens next and needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.qrcode_scan_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QrcodeScanActivityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.surface_view;
      SurfaceView surfaceView = rootView.findViewById(id);
      if (surfaceView == null) {
        break missingId;
      }

      // The root must be a FrameLayout; this cast runs only once the child lookup has succeeded.
      return new QrcodeScanActivityBinding((FrameLayout) rootView, surfaceView);
    }
    // id still holds the id of the failed lookup, so its resource name identifies the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
