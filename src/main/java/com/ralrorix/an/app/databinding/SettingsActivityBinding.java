/*
 * Binds settings_activity, whose CoordinatorLayout root also serves as the coordinatorLayout
 * field, plus a progress bar and a FrameLayout with id root_preferences. inflate passes the new
 * tree to bind. bind checks the two child ids in order and throws a NullPointerException naming
 * the first one not found; otherwise it builds the binding.
 */
package com.ralrorix.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.ralrorix.an.app.R;

public final class SettingsActivityBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final FrameLayout rootPreferences;

  private SettingsActivityBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout coordinatorLayout, @NonNull ProgressBar progressBar,
      @NonNull FrameLayout rootPreferences) {
    this.rootView = rootView;
    this.coordinatorLayout = coordinatorLayout;
    this.progressBar = progressBar;
    this.rootPreferences = rootPreferences;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching happens below and needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.settings_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsActivityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The coordinatorLayout field is the root itself, not a lookup, so this cast runs first and
      // a root of another type fails before any id is checked. id is still unset here, but it is
      // read only after a later lookup breaks out.
      CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;

      id = R.id.progress_bar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.root_preferences;
      FrameLayout rootPreferences = rootView.findViewById(id);
      if (rootPreferences == null) {
        break missingId;
      }

      return new SettingsActivityBinding((CoordinatorLayout) rootView, coordinatorLayout,
          progressBar, rootPreferences);
    }
    // After a break, id names the lookup that failed, and getResourceName makes it readable in the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
