/*
 * Shows a DialogFragment with one text field and sends the user's choice back through
 * OnEnterTextDialogDone. show packs the title, label, hint, start text and a caller tag into the
 * arguments bundle, so they survive the fragment being recreated. onCreateDialog rebuilds the
 * views from that bundle each time, and both buttons call onDone, which finds the listener at
 * click time, the parent fragment first and the activity second.
 */
package com.ralrorix.an.app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ralrorix.an.app.R;
import com.ralrorix.an.app.databinding.EnterTextDialogBinding;

/**
 * Dialog with a title, a label and one text field. The entered text goes to the parent fragment, or else to the
 * activity, when it implements OnEnterTextDialogDone.
 */
public class EnterTextDialog extends DialogFragment {

    /**
     * dialogTag lets one listener tell several dialogs apart; enteredText is null when cancelled
     * is true.
     */
    public interface OnEnterTextDialogDone {
        void onEnterTextDialogDone(String dialogTag, boolean cancelled, String enteredText);
    }

    /**
     * Dismisses the given dialog, if any, and shows a new one under fragmentTag with the field holding text.
     */
    public static EnterTextDialog show(FragmentManager fragmentManager, EnterTextDialog dialog, String fragmentTag, String dialogTag,
                                       CharSequence title, CharSequence label, CharSequence hint, String text) {
        // Dismissing with state loss allowed avoids an IllegalStateException when the old dialog
        // is closed after its host has saved its state.
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }

        Bundle b = new Bundle();
        b.putString("dialogTag", dialogTag);
        b.putCharSequence("title", title);
        b.putCharSequence("label", label);
        b.putCharSequence("hint", hint);
        b.putString("text", text);

        EnterTextDialog result = new EnterTextDialog();
        result.setArguments(b);
        result.show(fragmentManager, fragmentTag);
        return result;
    }

    /**
     * Binding of the current dialog's views, replaced on each onCreateDialog; the positive button
     * reads the field text from it at click time.
     */
    private EnterTextDialogBinding views;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = requireArguments();
        views = EnterTextDialogBinding.inflate(requireActivity().getLayoutInflater());
        CharSequence label = b.getCharSequence("label");
        views.text.setText(label);
        // A null or empty label hides its view, so no blank line takes space above the field.
        views.text.setVisibility(TextUtils.isEmpty(label) ? android.view.View.GONE : android.view.View.VISIBLE);
        views.editText.setHint(b.getCharSequence("hint"));
        // Only a fresh dialog gets the start text, so a recreated dialog does not overwrite what
        // the user typed with it.
        if (savedInstanceState == null) {
            views.editText.setText(b.getString("text"));
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(b.getCharSequence("title"))
                .setView(views.getRoot())
                .setPositiveButton(R.string.ok, (d, which) -> onDone(false, views.editText.getText().toString()))
                .setNegativeButton(R.string.cancel, (d, which) -> onDone(true, null))
                .create();
    }

    /**
     * The listener is looked up on each click rather than stored, so it is the current parent or
     * activity even after recreation; when neither implements the interface the result is dropped.
     */
    private void onDone(boolean cancelled, String enteredText) {
        OnEnterTextDialogDone listener = null;
        if (getParentFragment() instanceof OnEnterTextDialogDone) {
            listener = (OnEnterTextDialogDone) getParentFragment();
        } else if (getActivity() instanceof OnEnterTextDialogDone) {
            listener = (OnEnterTextDialogDone) getActivity();
        }
        if (listener != null) {
            listener.onEnterTextDialogDone(requireArguments().getString("dialogTag"), cancelled, enteredText);
        }
    }
}
