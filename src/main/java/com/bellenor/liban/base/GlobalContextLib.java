package com.bellenor.liban.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bellenor.liban.task.TaskExecutor;
import com.bellenor.liban.task.TaskInterfaces;

/**
 * Process-wide context of the library: holds the application's Context and the task executor. The
 * app's subclass is installed once through init() and read back through get().
 */
public abstract class GlobalContextLib implements TaskInterfaces.ITaskContext {

    private static GlobalContextLib instance;

    private final Context androidContext;
    private TaskInterfaces.ITaskExecutor taskExecutor;

    protected static void init(@NonNull GlobalContextLib globalContext) {
        instance = globalContext;
    }

    public static @NonNull GlobalContextLib get() {
        return instance;
    }

    protected GlobalContextLib(@NonNull Context androidContext) {
        this.androidContext = androidContext;
    }

    public @NonNull Context getAndroidContext() {
        return androidContext;
    }

    /**
     * A build is in production mode unless its manifest makes the application debuggable.
     */
    @Override
    public boolean getAppIsInProductionMode() {
        return (androidContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /**
     * Created on first use; every TaskHandler shares this one executor, which runs its tasks with
     * this context.
     */
    public synchronized @NonNull TaskInterfaces.ITaskExecutor getTaskExecutor() {
        if (taskExecutor == null) {
            taskExecutor = new TaskExecutor(this);
        }
        return taskExecutor;
    }

    public abstract void requestGoogleBackupIfNeeded(@Nullable String apiToken);

    public abstract void logExceptionToCrashlytics(Exception exception);
}
