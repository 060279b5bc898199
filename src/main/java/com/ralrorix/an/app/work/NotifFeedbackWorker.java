/*
 * Sends feedback about a notification in the background. enqueueWork packs the feedback type,
 * token and notification id into a one-time WorkManager request. That request waits for a
 * connected network and uses exponential backoff starting at one minute. When the work runs,
 * onStartWorkExt reads these values back and executes a notification feedback task with them.
 * onTaskCompletedExt logs any error and finishes the work as success or failure, based on the task
 * result.
 */
package com.ralrorix.an.app.work;

import android.content.Context;
import android.os.Bundle;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.task.TaskWorker;
import com.bellenor.liban.utils.LogUtils;
import com.ralrorix.an.app.common.GlobalContext;
import com.ralrorix.an.app.sapi.SapiNotifFeedback;

import java.util.concurrent.TimeUnit;

public class NotifFeedbackWorker extends TaskWorker {
    private static final String TAG = NotifFeedbackWorker.class.getSimpleName();

    private static final String TASK_NOTIF_FEEDBACK = "TASK_NOTIF_FEEDBACK";

    private final GlobalContext gct = GlobalContext.get();

    public NotifFeedbackWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static void enqueueWork(int feedbackType, String token, String notifId) {
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(NotifFeedbackWorker.class)
                .setInputData(new Data.Builder()
                        .putInt("feedbackType", feedbackType)
                        .putString("token", token)
                        .putString("notifId", notifId)
                        .build())
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build();

        WorkManager.getInstance(GlobalContext.get().getAndroidContext())
                .beginWith(workRequest)
                .enqueue();
    }

    @Override
    protected void onStartWorkExt() {
        // The keys must match those written in enqueueWork; a missing feedback type reads as 0.
        int feedbackType = getInputData().getInt("feedbackType", 0);
        String token = getInputData().getString("token");
        String notifId = getInputData().getString("notifId");
        // The task name passed here is the one onTaskCompletedExt matches to finish the work.
        executeTask(TASK_NOTIF_FEEDBACK, new SapiNotifFeedback.SapiNotifFeedbackParam(feedbackType, token, notifId), null, false);
    }

    @Override
    protected void onTaskCompletedExt(String taskName, TaskInterfaces.ITaskResult taskResult, Bundle savedTaskState) {
        LogUtils.d(TAG, "onTaskCompleted");

        if (taskName.equals(TASK_NOTIF_FEEDBACK)) {
            if (!taskResult.isValidResult()) {
                LogUtils.e(TAG, "TASK_NOTIF_FEEDBACK: " + taskResult.getError().getMsg(gct));
            }

            // A failed task ends the work as failure rather than retry, so WorkManager does not
            // reschedule it.
            finishWork(taskResult.isValidResult() ? ListenableWorker.Result.success() : ListenableWorker.Result.failure());
        }
        else {
            // Only the feedback task is started by this worker, so any other task name throws.
            throw new Exceptions.NotImplementedException();
        }
    }
}
