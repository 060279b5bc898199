/*
 * Base for the app's activities, holding a view model loaded in onCreate that supplies the task
 * handler, dialogs and location handler. It tracks whether fragments may be committed: true from
 * onResume until onPause or onSaveInstanceState. Runnables queued while that is false run on the
 * next onResume. Permission results are sent as a local broadcast, deferred until commits are
 * allowed. Back presses go to the registered listeners, newest first, then to a hook, then to the
 * default. Menu icons are tinted, and the home button finishes the activity.
 */
package com.ralrorix.an.app.activity.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;

import com.bellenor.liban.base.BaseBroadcastReceivers;
import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.dialog.SimpleDialogs;
import com.bellenor.liban.fragment.BaseFragmentCommon;
import com.bellenor.liban.location.LocationHandler;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.ralrorix.an.app.R;
import com.ralrorix.an.app.common.GlobalContext;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity
	extends
		AppCompatActivity
	implements
		BaseActivityCommon.IBaseActivity,
		SimpleDialogs.ISimpleDialogsOwner,
		ActivityCompat.OnRequestPermissionsResultCallback
{
	private BaseViewModel model;
	private GlobalContext gct;
	/**
	 * Listeners in the order they were last added; each appears at most once.
	 */
	private final ArrayList<BaseFragmentCommon.OnBackPressedListener> onBackPressedListeners = new ArrayList<BaseFragmentCommon.OnBackPressedListener>();
	/**
	 * Runnables waiting for the next onResume.
	 */
	private final List<Runnable> pendingTasks = new ArrayList<Runnable>();
	private boolean readyToCommitFragments = false;

	public BaseActivity()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		gct = GlobalContext.get();
		super.onCreate(savedInstanceState);
		// Loaded after super.onCreate; the task handler, dialog and location getters dereference
		// it, so they fail before this line has run.
		model = loadModel();
		onBackPressedListeners.clear();
		readyToCommitFragments = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		readyToCommitFragments = true;

		// The list is copied and then cleared, so a runnable that queues more work does not change
		// the loop it is in; since the flag is already true, executeTaskWhenReadyToCommitFragments
		// then runs such work at once.
		List<Runnable> pendingTasks = new ArrayList<Runnable>(this.pendingTasks);
		this.pendingTasks.clear();
		for (Runnable it : pendingTasks)
			it.run();
	}

	@Override
	protected void onPause()
	{
		// Cleared before the base pause runs, so nothing queued through this class commits during
		// or after pausing.
		readyToCommitFragments = false;
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Cleared before state is saved, because fragment commits after a save would not be kept
		// in the saved state.
		readyToCommitFragments = false;
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		onBackPressedListeners.clear();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean ret = super.onPrepareOptionsMenu(menu);
		int size = menu.size();
        for (int i = 0; i < size; i++)
        {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null)
            {
                DrawableCompat.setTint(DrawableCompat.wrap(drawable), getResources().getColor(R.color.action_bar_action_icon));
            }
        }
        return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		// When not resumed, the broadcast is held until the next onResume.
		if (isReadyToCommitFragments())
		{
			OnRequestPermissionsResultReceiver.sendBroadcast(this, requestCode, permissions, grantResults);
		}
		else
		{
			addPendingTask(new Runnable()
			{
				@Override
				public void run()
				{
					OnRequestPermissionsResultReceiver.sendBroadcast(BaseActivity.this, requestCode, permissions, grantResults);
				}
			});
		}
	}

	/**
	 * Subclasses implement onRequestPermissionsResultReceived; all instances share one action, so
	 * each registered receiver gets every result and must filter by requestCode.
	 */
	public abstract static class OnRequestPermissionsResultReceiver
			extends
			BaseBroadcastReceivers.BaseLocalReceiver
	{
		public static final int RQC_COMMON = 0;
		public static final int RQC_ACCESS_FINE_LOC = 100;

		private static final String ACTION = OnRequestPermissionsResultReceiver.class.getName() + ".ACTION";

		public OnRequestPermissionsResultReceiver()
		{
			super(ACTION);
		}

		/**
		 * Extras are packed under the keys that onReceiveRegistered reads; a missing requestCode
		 * reads back as 0, which equals RQC_COMMON.
		 */
		public static void sendBroadcast(Context context, int requestCode, String[] permissions, int[] grantResults)
		{
			sendBroadcast(context, new Intent(ACTION)
					.putExtra("requestCode", requestCode)
					.putExtra("permissions", permissions)
					.putExtra("grantResults", grantResults));
		}

		@Override
		public void onReceiveRegistered(Context context, Intent intent)
		{
			onRequestPermissionsResultReceived(context,
					intent.getIntExtra("requestCode", 0),
					intent.getStringArrayExtra("permissions"),
					intent.getIntArrayExtra("grantResults"));
		}

		/**
		 * Granted only if the permission is listed and the result at the same index is granted;
		 * for example, with permissions [A, B] and results [denied, granted], B gives true, A
		 * gives false, and an unlisted C gives false because its index is -1.
		 */
		public static boolean isPermissionGranted(String checkedPermission, String[] permissions, int[] grantResults)
		{
			int permissionInd = tryFindPermissionInd(checkedPermission, permissions);
			if (permissionInd >= 0 && grantResults[permissionInd] == PackageManager.PERMISSION_GRANTED)
				return true;
			return false;
		}

		/**
		 * Returns the first matching index, or -1 when there is no match or the array is empty.
		 */
		public static int tryFindPermissionInd(String checkedPermission, String[] permissions)
		{
			for (int i = 0; i < permissions.length; i++)
			{
				if (EqualsUtils.equalsCheckNull(checkedPermission, permissions[i]))
					return i;
			}
			return -1;
		}

		public abstract void onRequestPermissionsResultReceived(Context context, int requestCode, String[] permissions, int[] grantResults);
	}

	@Override
	public FragmentManager getFragmentManagerForDialogs()
	{
		return getSupportFragmentManager();
	}

	public BaseViewModel loadModel()
	{
		return BaseViewModel.loadFor(this);
	}

	public BaseViewModel getModel()
	{
		return model;
	}

	public TaskHandler getTaskHandler()
	{
		return model.getTaskHandler();
	}

	public SimpleDialogs getSimpleDialogs()
	{
		return model.getSimpleDialogs();
	}

	public LocationHandler getLocationHandler()
	{
		return model.getLocationHandler();
	}

	@Override
	public void onBackPressed()
	{
		boolean ret = false;
		// Walks from the last listener added, so the newest gets the first chance; the first one
		// that returns true consumes the press.
		for (int i = onBackPressedListeners.size() - 1; i >= 0; i--)
		{
			if (onBackPressedListeners.get(i).onBackPressed())
			{
				ret = true;
				break;
			}
		}
		if (!ret)
			ret = onBackPressedAfterListeners();
		if (!ret)
			super.onBackPressed();
	}

	/**
	 * Subclasses override this to consume a back press that no listener took; returning false
	 * falls through to the default behaviour.
	 */
	public boolean onBackPressedAfterListeners()
	{
		return false;
	}

	@Override
	public void addOnBackPressedListener(BaseFragmentCommon.OnBackPressedListener listener)
	{
		// Removing first moves an existing listener to the end instead of adding it twice, making
		// it the newest.
		onBackPressedListeners.remove(listener);
		onBackPressedListeners.add(listener);
	}

	@Override
	public void removeOnBackPressedListener(BaseFragmentCommon.OnBackPressedListener listener)
	{
		onBackPressedListeners.remove(listener);
	}

	public boolean isReadyToCommitFragments()
	{
		return readyToCommitFragments;
	}

	/**
	 * Runs the task now if resumed; otherwise it waits for the next onResume.
	 */
	public void executeTaskWhenReadyToCommitFragments(Runnable task)
	{
		if (isReadyToCommitFragments())
			task.run();
		else
			addPendingTask(task);
	}

	public void addPendingTask(Runnable task)
	{
		pendingTasks.add(task);
	}

	@Override
	public void finishFromErrorDialog()
	{
		finish();
	}

	@Override
	public CommonClasses.FragmentHideableHelper getHideableHelperIfIsFragment()
	{
		// Always null, since this owner is an activity rather than a fragment.
		return null;
	}

}
