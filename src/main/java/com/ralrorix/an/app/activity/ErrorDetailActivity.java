/*
 * Builds a plain-text report for one task error passed in the intent. It includes the error's
 * class and message, an optional custom message, the calling activity's name, task id, log tag and
 * time, the app version and device model, and then any exception text and earlier log entries.
 * createIntent packs the error and caller name into extras that onCreate reads back.
 */
package com.ralrorix.an.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.utils.AppUtils;
import com.bellenor.liban.utils.LogUtils;
import com.ralrorix.an.app.R;
import com.ralrorix.an.app.activity.base.BaseActivity;
import com.ralrorix.an.app.common.GlobalContext;
import com.ralrorix.an.app.view.CustomActionBar;

import org.joda.time.DateTime;

public class ErrorDetailActivity extends BaseActivity {  
    public static Intent createIntent(Context context, TaskErrors.ITaskError error, String activitySimpleName) {
        return new Intent(context, ErrorDetailActivity.class).putExtra("error", error).putExtra("activitySimpleName", activitySimpleName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        CustomActionBar.setContentView(this, R.layout.error_detail_activity, true);

        GlobalContext gct = GlobalContext.get();
        TaskErrors.ITaskError error = getIntent().getParcelableExtra("error");
        // Debug info is dereferenced without a null check, so the passed error must carry it.
        TaskErrors.TaskErrorDebugInfo dbg = error.getDebugInfo();

        StringBuilder sb = new StringBuilder(error.getClass().getSimpleName() + ": " + error.getMsg(gct) + "\n");

        // The custom message block is added only when it is non-empty.
        if(dbg.getCustomMsg().length() > 0) {
            sb.append("\n");
            sb.append(dbg.getCustomMsg());
            sb.append("\n");
        }
        sb.append("\nActivity:    ");
        sb.append(getIntent().getStringExtra("activitySimpleName"));
        sb.append("\nTaskId:      ");
        sb.append(dbg.getTaskId());
        sb.append("\nParamLogTag: ");
        sb.append(dbg.getParamLogTag());
        sb.append("\nTime:        ");
        // The stored timestamp is formatted with the same formatter the log entries use.
        sb.append(new DateTime(dbg.getTimestamp()).toString(LogUtils.DATE_TIME_FORMATTER));
        sb.append("\nAppVersion:  ");
        sb.append(AppUtils.getAppVersionName()).append(" (").append(AppUtils.getAppVersionCodeRaw()).append(")");
        sb.append("\nDevice:      ");
        sb.append(AppUtils.getModelName());

        // Exception text and earlier log entries are each appended only when present, after the
        // fixed header lines.
        if(dbg.getException().length() > 0) {
            sb.append("\n\n");
            sb.append(dbg.getException());
        }
        if (!dbg.getPrevLogEntries().isEmpty()) {
            sb.append("\nException thrown:");
            for (String entry : dbg.getPrevLogEntries()) { 
                sb.append("\n");
                sb.append(entry);
            }
        }
        
        ((TextView)findViewById(R.id.text)).setText(sb.toString());
    }
}
