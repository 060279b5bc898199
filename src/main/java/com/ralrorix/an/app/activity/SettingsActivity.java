/*
 * Shows the settings screen once the server's settings have been fetched by a background task. The
 * fetched settings are merged with the last values sent, then stored both as preferences and as
 * the new last-sent record. A progress bar stays up until the fetch ends, and then the preference
 * fragment is added. A saved flag stops a recreated screen from fetching again. While the activity
 * is started, every shared preference change queues a send task that replaces any send already
 * queued. Unlinking goes through a confirm dialog and an unlink task, and on a connection error an
 * error dialog appears; task and dialog results are routed by their string keys.
 */
package com.ralrorix.an.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.dialog.PromptDialog;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.utils.LogUtils;
import com.ralrorix.an.app.R;
import com.ralrorix.an.app.activity.base.BaseActivity;
import com.ralrorix.an.app.common.GlobalContext;
import com.ralrorix.an.app.db.CommonDb;
import com.ralrorix.an.app.fragment.SettingsFragment;
import com.ralrorix.an.app.sapi.SapiCommon;
import com.ralrorix.an.app.sapi.SapiSettings;
import com.ralrorix.an.app.sapi.SapiUnlink;
import com.ralrorix.an.app.utils.CommonUtils;
import com.ralrorix.an.app.view.CustomActionBar;

public class SettingsActivity
	extends BaseActivity
	implements
		TaskInterfaces.ITaskResultListener,
		SettingsFragment.ISettingsFragmentActivity,
		PromptDialog.OnPromptDialogDone
{
	/**
	 * Keys for tasks in the task handler; onTaskCompleted branches on them and throws for any key
	 * it does not know, so a new task needs its own branch there.
	 */
	private static final String TASK_GET_SETTINGS = "TASK_GET_SETTINGS";
	private static final String TASK_UNLINK = "TASK_UNLINK";
	private static final String TASK_SEND_SETTINGS = "TASK_SEND_SETTINGS";

	/**
	 * Dialog tags, passed back as the tag argument of onPromptDialogDone, which also throws on an
	 * unknown tag.
	 */
	private static final String DIALOG_UNLINK = "DIALOG_UNLINK";
	private static final String DIALOG_ERROR_UNLINK = "DIALOG_ERROR_UNLINK";

	private static final String TAG = SettingsActivity.class.getSimpleName();

	private GlobalContext gct;

	private CoordinatorLayout coordinatorLayout;
	private ViewGroup rootPreferences;
	private View progressBar;

	/**
	 * Preference changes are posted to the main looper, so the send task starts after the change
	 * callback has returned.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Becomes true only after a successful fetch; a failed fetch leaves it false, so a recreated
	 * screen fetches again.
	 */
	private boolean settingsDownloaded = false;

	public static Intent createIntent(Context context)
	{
		return new Intent(context, SettingsActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		CustomActionBar.setContentView(this, R.layout.settings_activity, true);

		gct = GlobalContext.get();

		coordinatorLayout = findViewById(R.id.coordinator_layout);
		rootPreferences = findViewById(R.id.root_preferences);
		progressBar = findViewById(R.id.progress_bar);

		// The fetch is skipped when it already succeeded or the handler still holds it; in that
		// case the fragment is added at once instead of waiting for the result.
		settingsDownloaded = (savedInstanceState != null && savedInstanceState.getBoolean("settingsDownloaded"));

		if (settingsDownloaded || getTaskHandler().containsTask(TASK_GET_SETTINGS))
		{
			rootPreferences.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);

			addSettingsFragmentIfCan();
		}
		else
		{
			rootPreferences.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);

			getTaskHandler().executeTask(TASK_GET_SETTINGS, new SapiSettings.SapiGetSettingsParam(), null, false);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Registered only between onStart and onStop, so preference changes made while the screen
		// is stopped are not sent.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putBoolean("settingsDownloaded", settingsDownloaded);
	}


	private final SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
		{
			LogUtils.d(TAG, "onSharedPreferenceChanged");
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Cancelling first keeps at most one send queued, so quick successive edits
					// end in a single send of the latest settings.
					getTaskHandler().cancelTask(TASK_SEND_SETTINGS);
					CommonDb.SendSettingsToServerParam param = new CommonDb.SendSettingsToServerParam();
					getTaskHandler().executeTask(TASK_SEND_SETTINGS, param, null, false);
				}
			});
		}
	};

	@Override
	public void onTaskCompleted(String key, TaskInterfaces.ITaskResult taskResult, Bundle extra)
	{
		// Checked before the key, so a missing token from any task clears the token, closes this
		// screen and opens the dashboard.
		if (SapiCommon.SapiError.isTokenDoesNotExist(taskResult.getError()))
		{
			gct.clearAuthToken();
			finish();
			startActivity(DashboardActivity.createIntent(this, true));
			TaskErrors.TaskError.showToast(gct, taskResult.getError());
		}
		else if (key.equals(TASK_GET_SETTINGS))
		{
			if (taskResult.isValidResult())
			{
				SapiSettings.SapiGetSettingsResult r = (SapiSettings.SapiGetSettingsResult) taskResult;
				SapiSettings.SapiSettingsData lastSent = gct.getCommonDb().getLastSentSettings();
				SapiSettings.SapiSettingsData serverSettings = r.getData();

				// With no last-sent record, the server data is stored unchanged; otherwise the
				// result of mergeWithNewerData is stored in both places, so the next fetch merges
				// against it.
				if (lastSent != null)
					serverSettings = lastSent.mergeWithNewerData(serverSettings);
				gct.getSharedPrefDb().setSettings(serverSettings);
				gct.getCommonDb().setLastSentSettings(serverSettings);

				settingsDownloaded = true;
			}
			else
			{
				// On failure the error appears in a snackbar, but the fragment is still shown
				// below so the stored settings stay editable.
				CommonUtils.showSnackBarWtError(coordinatorLayout, taskResult.getError(), SettingsActivity.class.getSimpleName());
			}
			rootPreferences.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);

			addSettingsFragmentIfCan();
		}
		else if (key.equals(TASK_SEND_SETTINGS))
		{
			if (!taskResult.isValidResult())
				CommonUtils.showSnackBarWtError(coordinatorLayout, taskResult.getError(), SettingsActivity.class.getSimpleName());
		}
		else if (key.equals(TASK_UNLINK))
		{
			// Only connection failures keep the user here with an error dialog; every other
			// result, success or not, clears the pair result and returns to the dashboard, with a
			// toast for failures.
			if (!taskResult.isValidResult() && TaskErrors.BaseError.isConnectionError(taskResult.getError()))
			{
				rootPreferences.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);

				Bundle args = new Bundle();
				// The error travels in the dialog's args so onPromptDialogDone can open its
				// details later.
				args.putParcelable("error", taskResult.getError());
				PromptDialog.show(getSupportFragmentManager(), null, DIALOG_ERROR_UNLINK, DIALOG_ERROR_UNLINK, "",
					taskResult.getError().getDecoratedMsg(gct), true, true, true, args, getString(R.string.ok),
					getString(R.string.error_detail_short));
			}
			else
			{
				gct.getCommonDb().setPairResult(null);

				finish();
				startActivity(DashboardActivity.createIntent(this, true));
				if (!taskResult.isValidResult())
					TaskErrors.TaskError.showToast(gct, taskResult.getError());
			}
		}
		else
			throw new Exceptions.NotImplementedException();
	}

	@Override
	public void onUnlinkFromAccountClick()
	{
		PromptDialog.show(getSupportFragmentManager(), null, DIALOG_UNLINK, DIALOG_UNLINK, "",
			getString(R.string.pref_prompt_unlink_from_account), true, true, true, null);
	}

	@Override
	public void onPromptDialogDone(String tag, boolean negativeBtn, Bundle args)
	{
		if (tag.equals(DIALOG_UNLINK))
		{
			// The unlink starts only on the positive button and when no task is running; while a
			// fetch or send is pending, the confirmation is silently ignored.
			if (!negativeBtn && !getTaskHandler().containsAnyTask())
			{
				rootPreferences.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);

				SapiUnlink.SapiUnlinkParam param = new SapiUnlink.SapiUnlinkParam(gct.getAuthToken());
				getTaskHandler().executeTask(TASK_UNLINK, param, null, false);
			}
		}
		else if (tag.equals(DIALOG_ERROR_UNLINK))
		{
			// The negative button opens the detail screen for the error saved in the dialog's
			// args.
			if (negativeBtn)
				startActivity(ErrorDetailActivity.createIntent(this, args.getParcelable("error"), SettingsActivity.class.getSimpleName()));
		}
		else
			throw new Exceptions.NotImplementedException();
	}

	/**
	 * The fragment is added only if none with its tag exists, so a recreated screen does not get a
	 * second copy; it uses the framework fragment manager, not the support one.
	 */
	private void addSettingsFragmentIfCan()
	{
		SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag(SettingsFragment.FRAGMENT_TAG);

		if (settingsFragment == null)
		{
			settingsFragment = SettingsFragment.newInstance();

			getFragmentManager().beginTransaction().add(R.id.root_preferences, settingsFragment, SettingsFragment.FRAGMENT_TAG).commit();
		}
	}
}
