package com.bellenor.liban.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Prompt with a title, a message and a positive and a negative button. The answer goes to the
 * parent fragment, or else to the activity, when it implements OnPromptDialogDone; closing the
 * prompt with back or a touch outside gives no answer.
 */
public class PromptDialog extends DialogFragment {

    public interface OnPromptDialogDone {
        /**
         * negativeBtn is true for the negative button (the second button text given to show) and
         * false for the positive one; args are the arguments given to show.
         */
        void onPromptDialogDone(String dialogTag, boolean negativeBtn, Bundle args);
    }

    /**
     * Shows the prompt with the default button texts, android's OK and Cancel.
     */
    public static PromptDialog show(FragmentManager fragmentManager, PromptDialog dialog, String fragmentTag, String dialogTag, CharSequence title, CharSequence message,
                                    boolean cancelable, boolean showPositiveBtn, boolean showNegativeBtn, Bundle args) {
        return show(fragmentManager, dialog, fragmentTag, dialogTag, title, message, cancelable, showPositiveBtn, showNegativeBtn, args, null, null);
    }

    /**
     * Dismisses the given dialog, if any (e.g. one still shown from before), and shows a new one
     * under fragmentTag; a null button text means the default one.
     */
    public static PromptDialog show(FragmentManager fragmentManager, PromptDialog dialog, String fragmentTag, String dialogTag, CharSequence title, CharSequence message,
                                    boolean cancelable, boolean showPositiveBtn, boolean showNegativeBtn, Bundle args, String positiveBtnText, String negativeBtnText) {
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }

        Bundle b = new Bundle();
        b.putString("dialogTag", dialogTag);
        b.putCharSequence("title", title);
        b.putCharSequence("message", message);
        b.putBoolean("showPositiveBtn", showPositiveBtn);
        b.putBoolean("showNegativeBtn", showNegativeBtn);
        b.putBundle("args", args);
        b.putString("positiveBtnText", positiveBtnText);
        b.putString("negativeBtnText", negativeBtnText);

        PromptDialog result = new PromptDialog();
        result.setArguments(b);
        result.setCancelable(cancelable);
        result.show(fragmentManager, fragmentTag);
        return result;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(b.getCharSequence("title"))
                .setMessage(b.getCharSequence("message"));
        if (b.getBoolean("showPositiveBtn")) {
            String text = b.getString("positiveBtnText");
            builder.setPositiveButton(text != null ? text : getString(android.R.string.ok), (d, which) -> onDone(false));
        }
        if (b.getBoolean("showNegativeBtn")) {
            String text = b.getString("negativeBtnText");
            builder.setNegativeButton(text != null ? text : getString(android.R.string.cancel), (d, which) -> onDone(true));
        }
        return builder.create();
    }

    private void onDone(boolean negativeBtn) {
        OnPromptDialogDone listener = null;
        if (getParentFragment() instanceof OnPromptDialogDone) {
            listener = (OnPromptDialogDone) getParentFragment();
        } else if (getActivity() instanceof OnPromptDialogDone) {
            listener = (OnPromptDialogDone) getActivity();
        }
        if (listener != null) {
            listener.onPromptDialogDone(requireArguments().getString("dialogTag"), negativeBtn, requireArguments().getBundle("args"));
        }
    }
}
