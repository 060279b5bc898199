/*
 * Broadcast receivers that remember whether they are registered, so unregister may be called
 * safely at any time and broadcasts arriving after unregistering are dropped.
 */
package com.bellenor.liban.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BaseBroadcastReceivers {

    /**
     * Receiver of one in-process action, sent and registered through LocalBroadcastManager.
     */
    public abstract static class BaseLocalReceiver extends BroadcastReceiver {
        private final String action;
        private boolean registered = false;

        public BaseLocalReceiver(String action) {
            this.action = action;
        }

        public static void sendBroadcast(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        public void register(Context context) {
            if (!registered) {
                registered = true;
                LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(action));
            }
        }

        public void unregister(Context context) {
            if (registered) {
                registered = false;
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (registered) {
                onReceiveRegistered(context, intent);
            }
        }

        public abstract void onReceiveRegistered(Context context, Intent intent);
    }

    /**
     * Calls back on every minute tick (Intent.ACTION_TIME_TICK) and whenever the network becomes
     * connected.
     */
    @SuppressWarnings("deprecation")
    public abstract static class OnMinuteChangeOrConnectedReceiver extends BroadcastReceiver {
        private boolean registered = false;
        private boolean notifyIfConnectedNow;

        /**
         * The connectivity broadcast is sticky, so registering replays the current state at once;
         * with notifyIfConnectedNow false that replay is ignored and only later changes count.
         */
        public void register(Context context, boolean notifyIfConnectedNow) {
            if (!registered) {
                registered = true;
                this.notifyIfConnectedNow = notifyIfConnectedNow;
                IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(this, filter);
            }
        }

        public void unregister(Context context) {
            if (registered) {
                registered = false;
                context.unregisterReceiver(this);
            }
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (!registered) {
                return;
            }
            if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                onMinuteChangeOrConnected(true);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                    && !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
                    && (notifyIfConnectedNow || !isInitialStickyBroadcast())) {
                onMinuteChangeOrConnected(false);
            }
        }

        public abstract void onMinuteChangeOrConnected(boolean isMinuteChangedFilter);
    }
}
