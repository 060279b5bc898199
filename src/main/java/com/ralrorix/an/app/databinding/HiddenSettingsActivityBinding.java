/*
 * Binds the hidden_settings_activity layout to a restore button, an API host field and a
 * certificate switch, and exposes the root NestedScrollView under two names. inflate builds the
 * tree and passes its root to bind. bind resolves three child IDs in order and throws on the first
 * one missing; the fourth reference is the root, cast directly.
 */
package com.ralrorix.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.ralrorix.an.app.R;

public final class HiddenSettingsActivityBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button btnRestoreDefaults;

  @NonNull
  public final EditText editApiHost;

  /**
   * Refers to the same object as rootView; it is filled from the root itself, not by a lookup.
   */
  @NonNull
  public final NestedScrollView rootViews;

  @NonNull
  public final Switch switchCheckCertificate;

  private HiddenSettingsActivityBinding(@NonNull NestedScrollView rootView,
      @NonNull Button btnRestoreDefaults, @NonNull EditText editApiHost,
      @NonNull NestedScrollView rootViews, @NonNull Switch switchCheckCertificate) {
    this.rootView = rootView;
    this.btnRestoreDefaults = btnRestoreDefaults;
    this.editApiHost = editApiHost;
    this.rootViews = rootViews;
    this.switchCheckCertificate = switchCheckCertificate;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static HiddenSettingsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HiddenSettingsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the root to the parent separately, which requires a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.hidden_settings_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HiddenSettingsActivityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btn_restore_defaults;
      Button btnRestoreDefaults = rootView.findViewById(id);
      if (btnRestoreDefaults == null) {
        break missingId;
      }

      id = R.id.edit_api_host;
      EditText editApiHost = rootView.findViewById(id);
      if (editApiHost == null) {
        break missingId;
      }

      // The root is cast instead of searched for, so no null check or id update is needed; a wrong
      // root type shows up here as ClassCastException, not as the missing-ID error.
      NestedScrollView rootViews = (NestedScrollView) rootView;

      id = R.id.switch_check_certificate;
      Switch switchCheckCertificate = rootView.findViewById(id);
      if (switchCheckCertificate == null) {
        break missingId;
      }

      return new HiddenSettingsActivityBinding((NestedScrollView) rootView, btnRestoreDefaults,
          editApiHost, rootViews, switchCheckCertificate);
    }
    // id is never set for rootViews, so the message can only name one of the three looked-up IDs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
