/*
 * Binds the init_activity layout, rooted at a CoordinatorLayout, to its log-in and sign-up buttons
 * and its logo image. inflate creates the views and hands the root to bind. bind looks up the
 * three IDs in order and throws on the first missing one, so every field of a returned binding is
 * non-null.
 */
package com.ralrorix.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.ralrorix.an.app.R;

public final class InitActivityBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Button btnLogIn;

  @NonNull
  public final Button btnSignUp;

  @NonNull
  public final ImageView imgLogo;

  /**
   * Only bind calls this, after all three lookups succeed.
   */
  private InitActivityBinding(@NonNull CoordinatorLayout rootView, @NonNull Button btnLogIn,
      @NonNull Button btnSignUp, @NonNull ImageView imgLogo) {
    this.rootView = rootView;
    this.btnLogIn = btnLogIn;
    this.btnSignUp = btnSignUp;
    this.imgLogo = imgLogo;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InitActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InitActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout root; the attach flag is applied by the
    // addView below.
    View root = inflater.inflate(R.layout.init_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InitActivityBinding bind(@NonNull View rootView) {
    int id;
    // A null from any lookup breaks out of this block to the throw, with id naming that lookup.
    missingId: {
      id = R.id.btn_log_in;
      Button btnLogIn = rootView.findViewById(id);
      if (btnLogIn == null) {
        break missingId;
      }

      id = R.id.btn_sign_up;
      Button btnSignUp = rootView.findViewById(id);
      if (btnSignUp == null) {
        break missingId;
      }

      id = R.id.img_logo;
      ImageView imgLogo = rootView.findViewById(id);
      if (imgLogo == null) {
        break missingId;
      }

      // Casts the root to CoordinatorLayout; any other root type throws ClassCastException.
      return new InitActivityBinding((CoordinatorLayout) rootView, btnLogIn, btnSignUp, imgLogo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
