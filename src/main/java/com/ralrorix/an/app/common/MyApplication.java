package com.ralrorix.an.app.common;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * The app's Application: installs GlobalContext before any screen, service or worker runs, and gives WorkManager its
 * configuration so that it starts on first use.
 */
public class MyApplication extends Application implements Configuration.Provider {
    @Override
    public void onCreate() {
        super.onCreate();
        GlobalContext.init(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
