/*
 * Shows the app's settings screen from an XML preference resource and keeps several summaries in
 * step with stored values. onCreate looks up preferences by string-resource keys and wires their
 * click handlers: unlinking is passed to the hosting activity, the version entry gets its title,
 * and the privacy entry opens a browser. It also removes the testing section and registers a
 * shared-preference listener, which onDestroy unregisters. The listener posts summary updates to
 * the main thread, and refreshNotifyReward rebuilds the reward-notification choices from stored
 * coins and adds or removes that preference from the notification group.
 */
package com.ralrorix.an.app.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.bellenor.liban.utils.AppUtils;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.LogUtils;
import com.google.common.collect.ImmutableList;
import com.ralrorix.an.app.R;
import com.ralrorix.an.app.activity.HiddenSettingsActivity;
import com.ralrorix.an.app.common.GlobalContext;
import com.ralrorix.an.app.sapi.SapiSettings;

import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragment {
	public static final String FRAGMENT_TAG = SettingsFragment.class.getName();
	private static final String TAG = SettingsFragment.class.getSimpleName();

	private GlobalContext gct;

	private String deviceLabelKey;
	private String mockScalarDataKey;
	private String notifyRewardSummaryKey;
	private EditTextPreference prefDeviceLabel;
	private ListPreference prefMockScalarData;
	private MultiSelectListPreference prefNotifyRewardSummary;
	private PreferenceGroup prefNotifCat;

	/**
	 * Bound to the main looper so work posted from the listener runs on the UI thread whatever
	 * thread the change was reported on.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Held in a field so the very instance registered in onCreate can be unregistered in
	 * onDestroy; it dereferences fields set in onCreate, so it must not be registered earlier.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
			LogUtils.d(TAG, "onSharedPreferenceChanged");
			// At most one branch runs per change, and keys other than these three are ignored.
			if (EqualsUtils.equalsCheckNull(key, deviceLabelKey)) { //update summary (device label)
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The summary is read back through SharedPrefDb rather than from the
						// preference's own text.
						prefDeviceLabel.setSummary(gct.getSharedPrefDb().getDeviceLabel());
					}
				});
			} else if (EqualsUtils.equalsCheckNull(key, mockScalarDataKey)) { // update summary (mock scalar data)
				handler.post(new Runnable() {
					@Override
					public void run() {
						// getEntry gives the display label matching the current value, not the
						// stored value itself.
						prefMockScalarData.setSummary(prefMockScalarData.getEntry());
					}
				});
			} else if (EqualsUtils.equalsCheckNull(key, notifyRewardSummaryKey)) { //update notify reward summary
				handler.post(new Runnable() {
					@Override
					public void run() {
						refreshNotifyReward();
					}
				});
			}
		}
	};

	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		gct = GlobalContext.get();

		this.deviceLabelKey = getString(R.string.pref_device_label_key);
		addPreferencesFromResource(R.xml.preferences);

		prefDeviceLabel = (EditTextPreference)findPreference(deviceLabelKey);
		prefDeviceLabel.setSummary(gct.getSharedPrefDb().getDeviceLabel());

		findPreference(getString(R.string.pref_notif_unlink_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The click is consumed even when the host activity does not implement the
				// interface, in which case nothing happens.
				if (getActivity() instanceof ISettingsFragmentActivity)
					((ISettingsFragmentActivity)getActivity()).onUnlinkFromAccountClick();
				return true;
			}
		});

		mockScalarDataKey = getString(R.string.pref_mock_scalar_data_key);
		prefMockScalarData = (ListPreference) findPreference(mockScalarDataKey);

		this.prefNotifCat = (PreferenceGroup)findPreference(getString(R.string.pref_notif_cat_key));
		this.notifyRewardSummaryKey = getString(R.string.pref_notif_reward_summary_key);
		this.prefNotifyRewardSummary = (MultiSelectListPreference)findPreference(notifyRewardSummaryKey);

		// The testing section is always taken off the screen here, so it is never shown by this
		// fragment.
		getPreferenceScreen().removePreference(findPreference(getString(R.string.pref_section_testing_key)));

		{
			Preference appVersionPreference = findPreference(getString(R.string.pref_version_key));
			// The title resource carries a "^d^" placeholder; for example "Version ^d^" with
			// version name "1.2" becomes "Version 1.2".
			appVersionPreference.setTitle(getString(R.string.pref_version_title).replace("^d^", AppUtils.getAppVersionName()));
			// The hidden-settings entry point is attached only outside production mode.
			if (!gct.getAppIsInProductionMode()) { //set hidden settings
				appVersionPreference.setOnPreferenceClickListener(HiddenSettingsActivity.createOnPreferenceClickToEnterHiddenSettingsListener());
			}
		}

		findPreference(getString(R.string.pref_privacy_policy_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String overriddenApiHost = gct.getOverriddenApiHost();
					intent.setData(Uri.parse(TextUtils.isEmpty(overriddenApiHost) ? "https://web.service.example/"
							: overriddenApiHost)
							.buildUpon()
							.path("devices/privacy")
							.build());
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(getActivity(), R.string.err_unknown_error, Toast.LENGTH_SHORT).show();
					LogUtils.e(TAG, "Couldn't open browser!", e);
				}
				return true;
			}
		});

		prefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

		// Fills the reward choices and summary once up front, since the listener only reacts to
		// later changes.
		refreshNotifyReward();
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate so the fragment is not called back after it is
		// destroyed.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
		super.onDestroy();
	}

	/**
	 * Entries (names) and entry values (keys) are appended in the same loop, so index i of each
	 * refers to the same coin; the summary joins the names of enabled coins, e.g. A on, B off, C
	 * on gives "A, C", and falls back to the "off" string when none is enabled.
	 */
	private void refreshNotifyReward() {
		ImmutableList<SapiSettings.SapiNotifyRewardSummaryCoin> settings = gct.getSharedPrefDb().loadNotifyRewardCoins();
		StringBuilder sbSummary = new StringBuilder();
		ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
		ArrayList<CharSequence> entryValues = new ArrayList<CharSequence>();
		for (SapiSettings.SapiNotifyRewardSummaryCoin setting : settings) {
			if (setting.value) {
				if (sbSummary.length() > 0)
					sbSummary.append(", ");
				sbSummary.append(setting.name);
			}
			entries.add(setting.name);
			entryValues.add(setting.key);
		}

		prefNotifyRewardSummary.setEntries(entries.toArray(new CharSequence[0]));
		prefNotifyRewardSummary.setEntryValues(entryValues.toArray(new CharSequence[0]));
		if (sbSummary.length() > 0)
			prefNotifyRewardSummary.setSummary(sbSummary.toString());
		else
			prefNotifyRewardSummary.setSummary(R.string.pref_summary_off);
		// show the reward summary preference only when there are coins to choose from
		if (entries.size() > 0) {
			// The presence checks keep the preference from being added twice or removed when
			// absent; the field keeps the object alive so it can be re-added after removal.
			if (prefNotifCat.findPreference(notifyRewardSummaryKey) == null)
				prefNotifCat.addPreference(prefNotifyRewardSummary);
		}
		else {
			if (prefNotifCat.findPreference(notifyRewardSummaryKey) != null)
				prefNotifCat.removePreference(prefNotifyRewardSummary);
		}
	}

	/**
	 * Implemented by a host activity that wants to handle the unlink-from-account click.
	 */
	public interface ISettingsFragmentActivity {
		public void onUnlinkFromAccountClick();
	}
}
