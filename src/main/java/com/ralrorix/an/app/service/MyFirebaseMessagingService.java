/*
 * Turns each incoming push data message that carries a body into a system notification, and
 * reports when such notifications are received and dismissed. onMessageReceived reads the body,
 * title, time, flags, url and notification id from the data map, builds the notification, and
 * attaches a tap action only when a url could be parsed. When an id is present, it also queues a
 * received report and attaches a delete intent aimed at OnNotificationDeleteReceiver, which queues
 * the matching dismissed report. Posted ids cycle through a fixed range driven by a counter in
 * CommonDb.
 */
package com.ralrorix.an.app.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.bellenor.liban.utils.LogUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralrorix.an.app.R;
import com.ralrorix.an.app.activity.DashboardActivity;
import com.ralrorix.an.app.activity.NotificationActivity;
import com.ralrorix.an.app.common.GlobalContext;
import com.ralrorix.an.app.db.CommonDb;
import com.ralrorix.an.app.sapi.SapiNotifFeedback.SapiNotifFeedbackParam;
import com.ralrorix.an.app.work.NotifFeedbackWorker;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

	/**
	 * Channel id used both by the builder and by the channel created on Android O and later; the
	 * two must match or the notification has no valid channel there.
	 */
	private static final String NOTIF_CHANNEL_DEFAULT = "notify_001";

	/**
	 * Keys looked up in the message's data map; only the body key is required.
	 */
	private static final String SP_BODY = "sp_body";
	private static final String SP_TITLE = "sp_title";
	private static final String SP_FLAGS = "sp_flags";
	private static final String SP_URL = "sp_url";
	private static final String SP_NOTIFICATION_ID = "sp_notification_id";
	private static final String SP_TIME = "sp_time";

	private static final int FLAG_NONE = 0;
	/**
	 * Bit 0 of the flags value; when set, a tap opens the url in an outside viewer instead of
	 * inside the app.
	 */
	private static final int FLAG_USE_EXTERNAL_BROWSER = (1 << 0);

	/**
	 * Each token refresh calls CommonDb's settings upload check with a null argument.
	 */
	@Override
	public void onNewToken(String s) {
		super.onNewToken(s);
		Log.d(TAG, "Refreshed token");
		CommonDb.SendSettingsToServerParam.sendSettingsToServerIfNeeded(null);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		LogUtils.d(TAG, "From: " + remoteMessage.getFrom());
		
		Map<String, String> data = remoteMessage.getData();
        // A message with an empty data map posts nothing.
        if (data.size() > 0) {
        	LogUtils.d(TAG, "Message data payload: " + data);

			if(data.containsKey(SP_BODY) == false) {
				LogUtils.e(TAG, "Message data payload doesn't contain " + SP_BODY + " - ignoring");
				return;
			}

			String body = remoteMessage.getData().get(SP_BODY);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIF_CHANNEL_DEFAULT);

			builder.setSmallIcon(R.drawable.ic_notification)
					.setLights(getResources().getColor(R.color.primary_normal), 1000, 10000)
					.setAutoCancel(true)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setOnlyAlertOnce(false)
					.setDefaults(NotificationCompat.DEFAULT_ALL)
					.setContentText(body)
					.setColor(getResources().getColor(R.color.primary_normal))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(body));

			// A missing or non-numeric time makes the parse throw, so the notification keeps its
			// default timestamp.
			try {
				long time = Long.parseLong(data.get(SP_TIME));
				builder.setWhen(time).setShowWhen(true);
			}
			catch (Exception e) {
				LogUtils.e(TAG, "Exception while reading " + SP_TIME + " from received notification");
			}

			// Falls back to the app name when the title key is absent.
			builder.setContentTitle(data.containsKey(SP_TITLE) ? data.get(SP_TITLE) : getString(R.string.app_name));

			// A missing or bad flags value leaves FLAG_NONE, so the url opens inside the app.
			int flags = FLAG_NONE;
			try {
				flags = Integer.parseInt(data.get(SP_FLAGS));
			}
			catch (Exception e) {
				LogUtils.e(TAG, "Exception while reading " + SP_FLAGS + " from received notification");
			}

			Uri uri = null;
			try {
				String urlStr = data.get(SP_URL);
				uri = Uri.parse(urlStr);
				if(TextUtils.isEmpty(uri.getScheme())) {
					uri = Uri.parse("http://" + urlStr);
				}
			}
			catch (Exception e) {
				LogUtils.e(TAG, "Exception while reading " + SP_URL + " from received notification");
			}

			String notificationId = null;
			try {
				notificationId = data.get(SP_NOTIFICATION_ID);
			}
			catch (Exception e) {
				LogUtils.e(TAG, "Exception while reading " + SP_NOTIFICATION_ID + " from received notification");
			}

			if(uri != null) {
				Uri.Builder uriBuilder = uri.buildUpon();

				if(TextUtils.isEmpty(notificationId) == false) {
					uriBuilder.appendQueryParameter("notification_id", notificationId);
				}
				// The auth token is always appended, and the notification id only when it is
				// non-empty, e.g. "...?notification_id=7&device_token=...".
				uriBuilder.appendQueryParameter("device_token", GlobalContext.get().getAuthToken());

				uri = uriBuilder.build();

				PendingIntent pendingIntent;
				if((flags & FLAG_USE_EXTERNAL_BROWSER) != 0) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);

					pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				}
				else {
					// Puts the dashboard beneath the notification screen, so going back from it
					// lands on the dashboard.
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
					stackBuilder.addNextIntent(DashboardActivity.createIntent(this, false));
					stackBuilder.addNextIntent(NotificationActivity.createIntent(this, uri));
					pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
				}

				builder.setContentIntent(pendingIntent);
			}

			if(TextUtils.isEmpty(notificationId) == false) {
				// The notification id goes into the intent's action, and PendingIntent matching
				// compares actions but not extras, so each id keeps its own delete intent.
				PendingIntent deletePendingIntent = PendingIntent.getBroadcast(
						this, 0,
						OnNotificationDeleteReceiver.createIntent(this, GlobalContext.get().getAuthToken(), notificationId),
						0
				);
				builder.setDeleteIntent(deletePendingIntent);
				// Reports receipt as soon as the notification is built, before it is posted.
				NotifFeedbackWorker.enqueueWork(SapiNotifFeedbackParam.TYPE_RECEIVED, GlobalContext.get().getAuthToken(), notificationId);
			}


			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Since android Oreo notification channel is needed
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Creating a channel that already exists does not reset its importance, so running
				// this on every message is harmless.
				NotificationChannel channel = new NotificationChannel(NOTIF_CHANNEL_DEFAULT, getString(R.string.notification_channel_default_title), NotificationManager.IMPORTANCE_DEFAULT);
				channel.enableLights(true);
				channel.setLightColor(getResources().getColor(R.color.primary_normal));
				notificationManager.createNotificationChannel(channel);
			}

			// The counter is reduced modulo NOTIFS_MAX_COUNT, so if that were 5, the sixth message
			// would reuse the first slot and replace its notification.
			int notifNum = GlobalContext.NOTIF_ID_FIRST + (GlobalContext.get().getCommonDb().getAndIncNotificationsCount() % GlobalContext.NOTIFS_MAX_COUNT);

			notificationManager.notify(notifNum, builder.build());
        }
	}

    /**
     * Handles the delete intent set on notifications that carry an id.
     */
    public static class OnNotificationDeleteReceiver extends BroadcastReceiver {
		public static Intent createIntent(Context ctx, String token, String notificationId) {
			return new Intent(ctx, OnNotificationDeleteReceiver.class)
					.putExtra("token", token)
					.setAction(notificationId);
		}

    	@Override
		public void onReceive(Context context, Intent intent) {
        	// Reads back the token from the extra and the notification id from the action, as
        	// packed by createIntent.
        	NotifFeedbackWorker.enqueueWork(SapiNotifFeedbackParam.TYPE_DISMISSED, intent.getStringExtra("token"), intent.getAction());
		}
	}
}
