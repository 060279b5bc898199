/*
 * Shares one view model per fragment or activity. It holds a task handler, plus a dialog helper
 * and a location handler that are created on first use, and each of them is handed this object.
 * loadFor fetches the scoped instance and attaches the caller as the current owner. Each listener
 * callback below is then forwarded to that owner.
 */
package com.bellenor.liban.viewmodel;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProviders;

import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.dialog.SimpleDialogs;
import com.bellenor.liban.location.LocationHandler;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces;

public class BaseViewModel extends LifecycleViewModel implements TaskInterfaces.ITaskResultListener, TaskInterfaces.ITaskProgressListener,
        SimpleDialogs.ISimpleDialogsOwner, LocationHandler.LocationHandlerListener {
    private SimpleDialogs simpleDialogs;
    private LocationHandler locationHandler;
    /**
     * Created with the view model and lives as long as it does, so it survives recreation of the
     * owner.
     */
    private final TaskHandler taskHandler = new TaskHandler(this);


    /**
     * The instance is scoped to the fragment, so every call for the same fragment returns the same
     * object; attach returns LifecycleViewModel, hence the cast.
     */
    public static <TFr extends Fragment & CommonClasses.ILifecycleOwnerExt> BaseViewModel loadFor(TFr fr) {
        return (BaseViewModel) ViewModelProviders.of(fr).get(BaseViewModel.class).attach(fr);
    }

    public static <TAct extends FragmentActivity & CommonClasses.ILifecycleOwnerExt> BaseViewModel loadFor(TAct act) {
        return (BaseViewModel) ViewModelProviders.of(act).get(BaseViewModel.class).attach(act);
    }

    public TaskHandler getTaskHandler() {
        return taskHandler;
    }

    /**
     * Created on first use and reused afterwards; getLocationHandler follows the same pattern.
     */
    public SimpleDialogs getSimpleDialogs() {
        if(simpleDialogs == null)
            simpleDialogs = new SimpleDialogs(this);
        return simpleDialogs;
    }

    public LocationHandler getLocationHandler() {
        if (locationHandler == null)
            locationHandler = new LocationHandler(this);
        return locationHandler;
    }

    @Override
    public void onTaskCompleted(String taskId, TaskInterfaces.ITaskResult taskResult, Bundle localParams) {
        LifecycleOwner owner = getCurrentOwner();
        if (owner instanceof TaskInterfaces.ITaskResultListener)
            ((TaskInterfaces.ITaskResultListener)getCurrentOwner()).onTaskCompleted(taskId, taskResult, localParams);
        else {
            // This branch runs when a task finishes while no owner is attached, or when the owner
            // lacks ITaskResultListener. Only a null owner in production mode is logged and
            // dropped; every other case throws.
            Exception e = new IllegalStateException("BaseViewModel: onTaskCompleted: id: " + taskId + ", current owner is null, when it should not be!!");
            if (owner == null && GlobalContextLib.get().getAppIsInProductionMode())
                GlobalContextLib.get().logExceptionToCrashlytics(e);
            else
                throw new IllegalStateException("Owner must implement ITaskResultListener!");
        }
    }

    @Override
    public void onTaskProgress(String taskId, TaskInterfaces.ITaskParam taskParam, Bundle localParams, int progress, String progressMessage) {
        // Progress is optional: if no owner is attached or it lacks the progress listener, the
        // update is silently dropped.
        if (getCurrentOwner() instanceof TaskInterfaces.ITaskProgressListener)
            ((TaskInterfaces.ITaskProgressListener)getCurrentOwner()).onTaskProgress(taskId, taskParam, localParams, progress, progressMessage);
    }

    @Override
    public FragmentManager getFragmentManagerForDialogs() {
        // The owner must be attached and implement ISimpleDialogsOwner; otherwise the cast throws
        // ClassCastException, or the call on a null owner throws NullPointerException.
        return ((SimpleDialogs.ISimpleDialogsOwner)getCurrentOwner()).getFragmentManagerForDialogs();
    }

    @Override
    public void finishFromErrorDialog() {
        ((SimpleDialogs.ISimpleDialogsOwner)getCurrentOwner()).finishFromErrorDialog();
    }

    @Override
    public int onGetLocationEvent(LocationHandler.ILocationTask task, int locationEvent) {
        // Same precondition for LocationHandlerListener; the owner's return value is passed back
        // unchanged.
        return ((LocationHandler.LocationHandlerListener) getCurrentOwner()).onGetLocationEvent(task, locationEvent);
    }
}
