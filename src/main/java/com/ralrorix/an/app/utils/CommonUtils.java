/*
 * Shows a long snackbar in the given coordinator layout with the error's decorated message, plus
 * an action that opens the error detail screen for that error and the given activity name.
 */
package com.ralrorix.an.app.utils;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.bellenor.liban.task.TaskErrors;
import com.google.android.material.snackbar.Snackbar;
import com.ralrorix.an.app.R;
import com.ralrorix.an.app.activity.ErrorDetailActivity;
import com.ralrorix.an.app.common.GlobalContext;

public class CommonUtils {
    public static void showSnackBarWtError(final CoordinatorLayout coordinatorLayout, final TaskErrors.ITaskError error, final String activityClassSimpleName) {
        final Snackbar snackbar = Snackbar.make(coordinatorLayout, error.getDecoratedMsg(GlobalContext.get()), Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.error_detail_short, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent is built from the clicked view's context, but it is started from the
                // coordinator layout's context.
                coordinatorLayout.getContext().startActivity(ErrorDetailActivity.createIntent(view.getContext(), error, activityClassSimpleName));
            }
        });
        snackbar.show();
    }
}
