/*
 * Binds the enter_text_dialog layout's edit field and label to an instance rooted at a
 * LinearLayout; inflate builds the views, and bind resolves both IDs and throws for the first one
 * missing.
 */
package com.ralrorix.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ralrorix.an.app.R;

public final class EnterTextDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editText;

  @NonNull
  public final TextView text;

  /**
   * The fields are final, so the editText and text references never change after bind.
   */
  private EnterTextDialogBinding(@NonNull LinearLayout rootView, @NonNull EditText editText,
      @NonNull TextView text) {
    this.rootView = rootView;
    this.editText = editText;
    this.text = text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EnterTextDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EnterTextDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only; any attachment is the addView call that follows.
    View root = inflater.inflate(R.layout.enter_text_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EnterTextDialogBinding bind(@NonNull View rootView) {
    int id;
    // edit_text is checked before text, so if both are absent the error names edit_text.
    missingId: {
      id = R.id.edit_text;
      EditText editText = rootView.findViewById(id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = rootView.findViewById(id);
      if (text == null) {
        break missingId;
      }

      return new EnterTextDialogBinding((LinearLayout) rootView, editText, text);
    }
    // Puts the missing ID, as its resource name, in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
