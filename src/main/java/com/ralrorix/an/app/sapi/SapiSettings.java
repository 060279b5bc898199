/*
 * Models the account settings exchanged with the server and defines the get_settings and
 * set_settings requests that carry them. SapiSettingsData is parsed from the "data" object of a
 * get_settings response, stored locally through the ApiParcelable stream format, and written back
 * as JSON for set_settings. The two formats differ: the stream keeps the enabled-coin list, but
 * the JSON output never writes it. The usual path is that mergeWithNewerData folds a newer
 * snapshot over a stored one. extractChangesOnly then builds a sparse object whose null fields
 * setupJSON omits, so set_settings posts only what changed.
 */
package com.ralrorix.an.app.sapi;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.JSONUtils;
import com.google.common.collect.ImmutableList;
import com.ralrorix.an.app.sapi.SapiCommon.ISapiContext;
import com.ralrorix.an.app.sapi.SapiCommon.SapiAuthParam;
import com.ralrorix.an.app.sapi.SapiCommon.SapiResult;
import com.ralrorix.an.app.sapi.SapiPair.SapiDeviceParams;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SapiSettings {


	/**
	 * Immutable settings snapshot. Each Boolean and the label may be null, meaning the value is
	 * not known or, after extractChangesOnly, unchanged; nulls are left out of both JSON and
	 * stream output.
	 */
	public static class SapiSettingsData extends ApiParcelable {

		public final static ApiCreator<SapiSettingsData> CREATOR = new ApiCreator<SapiSettingsData>() {
			public SapiSettingsData create(ApiDataInput in) { return new SapiSettingsData(in); }
		    public SapiSettingsData[] newArray(int size) { return new SapiSettingsData[size]; }
		};

		/**
		 * Reward-summary flags are top-level keys of the settings object built from this prefix
		 * plus a coin key, for example "notify_rewards_btc".
		 */
		private static final String NOTIFY_REWARDS_PREFIX = "notify_rewards_";

		/**
		 * Lazily computed hash cache holding the sentinel until the first hashCode call; the cache
		 * stays valid because every field is final.
		 */
		private int _hash = EqualsUtils.HASHCODE_INVALID;

		private final Boolean dashboardAutorefresh;
		private final Boolean notifyMonitoring;
		private final Boolean notifyPayouts;
		private final Boolean notifyNews;

		private final String deviceLabel;

		private final SapiDeviceParams deviceParams;
		private final ImmutableList<SapiEnabledCoin> enabledCoins;

		/**
		 * When parsed from JSON, this list holds only coins that also appear in enabledCoins.
		 */
		private final ImmutableList<SapiNotifyRewardSummaryCoin> notifyRewardsSummaryCoins;

		public SapiSettingsData(Boolean dashboardAutorefresh, Boolean notifyMonitoring, Boolean notifyPayouts, Boolean notifyNews, String deviceLabel, SapiDeviceParams deviceParams, ImmutableList<SapiEnabledCoin> enabledCoins, ImmutableList<SapiNotifyRewardSummaryCoin> notifyRewardsSummaryCoins) {
			this.dashboardAutorefresh = dashboardAutorefresh;
			this.notifyMonitoring = notifyMonitoring;
			this.notifyPayouts = notifyPayouts;
			this.notifyNews = notifyNews;
			this.deviceLabel = deviceLabel;
			this.deviceParams = deviceParams;
			this.enabledCoins = enabledCoins;
			this.notifyRewardsSummaryCoins = notifyRewardsSummaryCoins;
		}

		/**
		 * Coins must be parsed before the reward flags, because each flag is matched against the
		 * key map filled by the first loop.
		 */
		public SapiSettingsData(JSONObject obj) throws JSONException {
			this.dashboardAutorefresh = SapiUtils.optBoolean(obj, "dashboard_autorefresh");
			this.notifyMonitoring = SapiUtils.optBoolean(obj, "notify_monitoring");
			this.notifyPayouts = SapiUtils.optBoolean(obj, "notify_payouts");
			this.notifyNews = SapiUtils.optBoolean(obj, "notify_news");
			this.deviceLabel = SapiUtils.optString(obj, "device_label");
			this.deviceParams = new SapiDeviceParams(obj);

			final ImmutableList.Builder<SapiEnabledCoin> enabledCoinsBuilder = ImmutableList.builder();
			final Map<String, SapiEnabledCoin> mapCoinKeyToEnabledCoin = new HashMap<>();

			final JSONObject enabledCoinsObj = JSONUtils.optJSONObjectNotNull(obj, "enabled_coins");
			Iterator<String> enabledCoinIter = enabledCoinsObj.keys();
			while (enabledCoinIter.hasNext()) {
				final String key = enabledCoinIter.next();
				// Entries with any other key are dropped, so they reach neither enabledCoins nor
				// the reward list.
				if (!key.equals("btc") && !key.equals("zec") && !key.equals("ltc") && !key.equals("xmr")) continue; // Skip other coins
				final SapiEnabledCoin enabledCoin = new SapiEnabledCoin(key, JSONUtils.optStringNotNull(enabledCoinsObj, key));
				enabledCoinsBuilder.add(enabledCoin);
				mapCoinKeyToEnabledCoin.put(enabledCoin.key, enabledCoin);
			}
			this.enabledCoins = enabledCoinsBuilder.build();

			final ImmutableList.Builder<SapiNotifyRewardSummaryCoin> rewardsSummaryCoinsBuilder = ImmutableList.builder();
			final Iterator<String> keysIter = obj.keys();
			while (keysIter.hasNext()) {
				final String fullKey = keysIter.next();
				// Example: with enabled_coins {"btc":"Bitcoin"}, "notify_rewards_btc":true gives
				// (btc, Bitcoin, true), while "notify_rewards_ltc" is skipped because ltc is not
				// in the map.
				if (fullKey.startsWith(NOTIFY_REWARDS_PREFIX)) {
					final String key = fullKey.substring(NOTIFY_REWARDS_PREFIX.length());
					final SapiEnabledCoin enabledCoin = mapCoinKeyToEnabledCoin.get(key);
					if (enabledCoin != null) {
						// getBoolean throws JSONException for a non-boolean value, which aborts
						// the whole constructor.
						rewardsSummaryCoinsBuilder.add(new SapiNotifyRewardSummaryCoin(key, enabledCoin.name, obj.getBoolean(fullKey)));
					}
				}
			}
			this.notifyRewardsSummaryCoins = rewardsSummaryCoinsBuilder.build();
		}

		/**
		 * Writes only non-null scalars plus every reward flag; enabledCoins is never written. With
		 * a diff from extractChangesOnly, only the changed keys end up in the object.
		 */
		public void setupJSON(JSONObject obj) throws JSONException {
			SapiUtils.putOpt(obj, "dashboard_autorefresh", dashboardAutorefresh);
			SapiUtils.putOpt(obj, "notify_monitoring", notifyMonitoring);
			SapiUtils.putOpt(obj, "notify_payouts", notifyPayouts);
			SapiUtils.putOpt(obj, "notify_news", notifyNews);
			SapiUtils.putOpt(obj, "device_label", deviceLabel);
			for (SapiNotifyRewardSummaryCoin coin : notifyRewardsSummaryCoins) {
				obj.put(NOTIFY_REWARDS_PREFIX + coin.key, coin.value);
			}

			deviceParams.setupJSON(obj, false);
		}

		/**
		 * Must read fields in exactly the order save writes them. Each optional Boolean is a
		 * presence flag followed by the value, which is the layout written by SapiUtils.writeOpt.
		 */
		public SapiSettingsData(ApiDataInput in) {
			dashboardAutorefresh = in.readBoolean() ? in.readBoolean() : null;
			notifyMonitoring = in.readBoolean() ? in.readBoolean() : null;

			// older data versions contain values that are read and skipped
			if (in.getDataAppVersionCode() <= 4) {
				// Data from version 4 or older holds one extra optional Boolean here, which is
				// read and discarded.
				if (in.readBoolean()) { in.readBoolean(); }
			}
			else if (in.getDataAppVersionCode() <= 8) {
				// Versions 5 to 8 hold two extra optional Booleans here, both discarded.
				if (in.readBoolean()) { in.readBoolean(); }
				if (in.readBoolean()) { in.readBoolean(); }
			}
			else if (in.getDataAppVersionCode() <= 15) {
				// Versions 9 to 15 hold a counted list of string and boolean pairs here; all of
				// them are discarded.
				int cnt = in.readInt();
				for (int i = 0; i < cnt; i++) {
					in.readString();
					in.readBoolean();
				}
			}
			notifyPayouts = in.readBoolean() ? in.readBoolean() : null;

			// Data up to version 13 has no news flag, so it stays null (unknown).
			if (in.getDataAppVersionCode() <= 13) {
				this.notifyNews = null;
			}
			else {
				notifyNews = in.readBoolean() ? in.readBoolean() : null;
			}

			// One more optional Boolean exists only up to version 8; the && skips the read for
			// newer data.
			if (in.getDataAppVersionCode() <= 8 && in.readBoolean()) { in.readBoolean(); }

			deviceLabel = in.readOptString();
			deviceParams = in.readObject(SapiDeviceParams.CREATOR);

			// Data up to version 8 has no coin list, so a fixed btc and zec list is used instead.
			if (in.getDataAppVersionCode() <= 8) {
				enabledCoins = ImmutableList.of(new SapiEnabledCoin("btc", "Bitcoin"), new SapiEnabledCoin("zec", "Zcash"));
			}
			else {
				enabledCoins = in.readImmutableList(SapiEnabledCoin.CREATOR);
			}
			// The reward list exists only from version 16 on; older data gets an empty list.
			if (in.getDataAppVersionCode() <= 15) {
				notifyRewardsSummaryCoins = ImmutableList.of();
			}
			else {
				notifyRewardsSummaryCoins = in.readImmutableList(SapiNotifyRewardSummaryCoin.CREATOR);
			}
		}

		/**
		 * Writes only the newest layout. A change in field order or content needs a matching
		 * version branch in the stream constructor, or older stored data will be misread.
		 */
		@Override
		public void save(ApiDataOutput out, int flags) {
			SapiUtils.writeOpt(out, dashboardAutorefresh);
			SapiUtils.writeOpt(out, notifyMonitoring);
			SapiUtils.writeOpt(out, notifyPayouts);
			SapiUtils.writeOpt(out, notifyNews);
			out.writeOpt(deviceLabel);
			out.write(deviceParams, flags);
			out.write(enabledCoins, flags);
			out.write(notifyRewardsSummaryCoins, flags);
		}

		public Boolean getDashboardAutorefresh() { return dashboardAutorefresh; }

		public Boolean getNotifyMonitoring() { return notifyMonitoring; }
		public Boolean getNotifyPayouts() { return notifyPayouts; }
		public Boolean getNotifyNews() { return notifyNews; }

		public String getDeviceLabel() { return deviceLabel; }

		public SapiDeviceParams getDeviceParams() { return deviceParams; }

		public ImmutableList<SapiEnabledCoin> getEnabledCoins() { return enabledCoins; }

		public ImmutableList<SapiNotifyRewardSummaryCoin> getNotifyRewardsSummaryCoins() { return notifyRewardsSummaryCoins; }

		/**
		 * If the computed value equals the sentinel, it is replaced so that it is not recomputed
		 * on every call.
		 */
		@Override
		public int hashCode() {
			int hash = this._hash;
			if (hash == EqualsUtils.HASHCODE_INVALID) {
				hash = 17;
				hash = hash * 29 + EqualsUtils.hashCodeCheckNull(this.dashboardAutorefresh);
				hash = hash * 29 + EqualsUtils.hashCodeCheckNull(this.notifyMonitoring);
				hash = hash * 29 + EqualsUtils.hashCodeCheckNull(this.notifyPayouts);
				hash = hash * 29 + EqualsUtils.hashCodeCheckNull(this.notifyNews);
				hash = hash * 29 + EqualsUtils.hashCodeCheckNull(this.deviceLabel);
				hash = hash * 29 + EqualsUtils.hashCodeCheckNull(this.deviceParams);
				hash = hash * 29 + EqualsUtils.itemsHashCode(this.enabledCoins);
				hash = hash * 29 + EqualsUtils.itemsHashCode(this.notifyRewardsSummaryCoins);
				if (hash == EqualsUtils.HASHCODE_INVALID) hash = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
				_hash = hash;
			}
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof SapiSettingsData)) return false;
			SapiSettingsData other = (SapiSettingsData) obj;
			return EqualsUtils.equalsCheckNull(this.dashboardAutorefresh, other.dashboardAutorefresh)
					&& EqualsUtils.equalsCheckNull(this.notifyMonitoring, other.notifyMonitoring)
					&& EqualsUtils.equalsCheckNull(this.notifyPayouts, other.notifyPayouts)
					&& EqualsUtils.equalsCheckNull(this.notifyNews, other.notifyNews)
					&& EqualsUtils.equalsCheckNull(this.deviceLabel, other.deviceLabel)
					&& EqualsUtils.equalsCheckNull(this.deviceParams, other.deviceParams)
					&& EqualsUtils.itemsEqual(this.enabledCoins, other.enabledCoins)
					&& EqualsUtils.itemsEqual(this.notifyRewardsSummaryCoins, other.notifyRewardsSummaryCoins)
					;
		}

		/**
		 * Non-null values in other win, and nulls keep this object's values. Both coin lists are
		 * taken from other as they are, even when empty, and deviceParams merges by its own rules.
		 */
		public SapiSettingsData mergeWithNewerData(SapiSettingsData other) {
			return new SapiSettingsData(other.dashboardAutorefresh != null ? other.dashboardAutorefresh : dashboardAutorefresh
				, other.notifyMonitoring != null ? other.notifyMonitoring : notifyMonitoring
				, other.notifyPayouts != null ? other.notifyPayouts : notifyPayouts
				, other.notifyNews != null ? other.notifyNews : notifyNews
				, other.deviceLabel != null ? other.deviceLabel : deviceLabel
				, deviceParams.mergeWithNewerData(other.deviceParams), other.enabledCoins, other.notifyRewardsSummaryCoins);
		}

		/**
		 * Returns other's values where they differ from this object and null where they are equal,
		 * so setupJSON emits only changes. enabledCoins is always empty because it is never sent.
		 */
		public SapiSettingsData extractChangesOnly(SapiSettingsData other) {
			// Reward lists are compared only by the keys whose flag is true. For example, [btc
			// true, ltc false] and [btc true] give {btc} in both, so the diff list is empty; if
			// they differ, the diff carries other's full list.
			HashSet<String> thisEnabledSet = SapiNotifyRewardSummaryCoin.generateKeySetFromTrueValues(this.notifyRewardsSummaryCoins);
			HashSet<String> otherEnabledSet = SapiNotifyRewardSummaryCoin.generateKeySetFromTrueValues(other.notifyRewardsSummaryCoins);

			return new SapiSettingsData(EqualsUtils.equalsCheckNull(this.dashboardAutorefresh, other.dashboardAutorefresh) ? null : other.dashboardAutorefresh
				, EqualsUtils.equalsCheckNull(this.notifyMonitoring, other.notifyMonitoring) ? null : other.notifyMonitoring
				, EqualsUtils.equalsCheckNull(this.notifyPayouts, other.notifyPayouts) ? null : other.notifyPayouts
				, EqualsUtils.equalsCheckNull(this.notifyNews, other.notifyNews) ? null : other.notifyNews
				, EqualsUtils.equalsCheckNull(this.deviceLabel, other.deviceLabel) ? null : other.deviceLabel
				, this.deviceParams.extractChangesOnly(other.deviceParams)
				, ImmutableList.<SapiEnabledCoin>of()
				, EqualsUtils.itemsEqual(thisEnabledSet, otherEnabledSet) ? ImmutableList.<SapiNotifyRewardSummaryCoin>of() : other.notifyRewardsSummaryCoins
			);
		}
	}



	/**
	 * One per-coin reward-summary flag; key matches a SapiEnabledCoin key and name is copied from
	 * that coin.
	 */
	public static class SapiNotifyRewardSummaryCoin extends ApiParcelable {

		public final static ApiCreator<SapiNotifyRewardSummaryCoin> CREATOR = new ApiCreator<SapiNotifyRewardSummaryCoin>() {
			public SapiNotifyRewardSummaryCoin create(ApiDataInput in) { return new SapiNotifyRewardSummaryCoin(in); }
		    public SapiNotifyRewardSummaryCoin[] newArray(int size) { return new SapiNotifyRewardSummaryCoin[size]; }
		};

		public final String key;
		public final String name;
		public final boolean value;

		public SapiNotifyRewardSummaryCoin(String key, String name, boolean value) {
			this.key = key;
			this.name = name;
			this.value = value;
		}

		public SapiNotifyRewardSummaryCoin(ApiDataInput in) {
			this.key = in.readString();
			this.name = in.readString();
			this.value = in.readBoolean();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(key);
			out.write(name);
			out.write(value);
		}

		@Override
		public int hashCode() {
			int hash = 17;
			hash = hash * 29 + EqualsUtils.hashCodeCheckNull(this.key);
			hash = hash * 29 + EqualsUtils.hashCodeCheckNull(this.name);
			hash = hash * 29 + (this.value ? 1 : 0);
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof SapiNotifyRewardSummaryCoin)) return false;
			SapiNotifyRewardSummaryCoin other = (SapiNotifyRewardSummaryCoin) obj;
			return other != null
				&& EqualsUtils.equalsCheckNull(this.key, other.key)
				&& EqualsUtils.equalsCheckNull(this.name, other.name)
				&& this.value == other.value;
		}

		/**
		 * Returns this same instance when the flag is already equal, so unchanged entries keep
		 * their identity.
		 */
		public SapiNotifyRewardSummaryCoin cloneWtValue(boolean value) {
			return this.value == value ? this : new SapiNotifyRewardSummaryCoin(key, name, value);
		}

		/**
		 * Coins flagged false are ignored, so a false entry and a missing entry compare the same
		 * in extractChangesOnly.
		 */
		public static HashSet<String> generateKeySetFromTrueValues(List<SapiNotifyRewardSummaryCoin> list) {
			HashSet<String> r = new HashSet<>();
			for (SapiNotifyRewardSummaryCoin item : list) if (item.value) r.add(item.key);
			return r;
		}
	}



	/**
	 * Coin key and display name; from JSON, the name is the string stored under the key in
	 * enabled_coins.
	 */
	public static class SapiEnabledCoin extends ApiParcelable {

		public final static ApiCreator<SapiEnabledCoin> CREATOR = new ApiCreator<SapiEnabledCoin>() {
			public SapiEnabledCoin create(ApiDataInput in) { return new SapiEnabledCoin(in); }
		    public SapiEnabledCoin[] newArray(int size) { return new SapiEnabledCoin[size]; }
		};

		public final String key;
		public final String name;

		public SapiEnabledCoin(String key, String name) {
			this.key = key;
			this.name = name;
		}

		public SapiEnabledCoin(ApiDataInput in) {
			this.key = in.readString();
			this.name = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(key);
			out.write(name);
		}

		@Override
		public int hashCode() {
			int hash = 17;
			hash = hash * 29 + EqualsUtils.hashCodeCheckNull(this.key);
			hash = hash * 29 + EqualsUtils.hashCodeCheckNull(this.name);
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof SapiEnabledCoin)) return false;
			SapiEnabledCoin other = (SapiEnabledCoin) obj;
			return other != null
				&& EqualsUtils.equalsCheckNull(this.key, other.key)
				&& EqualsUtils.equalsCheckNull(this.name, other.name)
				;
		}
	}



	/**
	 * Request that posts settings to set_settings; pass a diff from extractChangesOnly to send
	 * only the changed fields.
	 */
	public static class SapiSetSettingsParam extends SapiAuthParam {

		private final SapiSettingsData data;

		public SapiSetSettingsParam(SapiSettingsData data) {
			super();
			this.data = data;
		}

		public SapiSettingsData getData() { return data; }

		/**
		 * The body is exactly what setupJSON writes, so null fields in data are not sent.
		 */
		@Override
		protected JSONObject getPostContentParam(ISapiContext ctx, ITask task) throws JSONException {
			JSONObject obj = new JSONObject();
			data.setupJSON(obj);
			return obj;
		}

		@Override public SapiSetSettingsResult createResult(ISapiContext ctx, ITask task, JSONObject obj) throws JSONException {
			return new SapiSetSettingsResult(this, ctx, task, obj);
		}

		@Override public SapiSetSettingsResult createErrorResult(ITaskContext ctx, ITask task, ITaskError error) {
			return new SapiSetSettingsResult(this, error);
		}

		@Override public String getSubPath() { return "set_settings"; }
	}

	public static class SapiSetSettingsResult extends SapiResult<SapiSetSettingsParam> {
		public SapiSetSettingsResult(SapiSetSettingsParam param, ITaskError error) { super(param, error); }
		public SapiSetSettingsResult(SapiSetSettingsParam param, ISapiContext ctx, ITask task, JSONObject obj) throws JSONException { super(param, ctx, task, obj); }
	}

	/**
	 * Request for get_settings; the body is an empty JSON object, and only the authentication
	 * handled by SapiAuthParam identifies the account.
	 */
	public static class SapiGetSettingsParam extends SapiAuthParam {

		public SapiGetSettingsParam() { super(); }

		@Override protected JSONObject getPostContentParam(ISapiContext ctx, ITask task) throws JSONException {
			return new JSONObject();
		}

		@Override public SapiGetSettingsResult createResult(ISapiContext ctx, ITask task, JSONObject obj) throws JSONException {
			return new SapiGetSettingsResult(this, ctx, task, obj);
		}

		@Override public SapiGetSettingsResult createErrorResult(ITaskContext ctx, ITask task, ITaskError error) {
			return new SapiGetSettingsResult(this, error);
		}

		@Override public String getSubPath() { return "get_settings"; }
	}

	public static class SapiGetSettingsResult extends SapiResult<SapiGetSettingsParam> {
		private final SapiSettingsData data;

		/**
		 * An error result never carries settings, so getData returns null.
		 */
		public SapiGetSettingsResult(SapiGetSettingsParam param, ITaskError error) { super(param, error); this.data = null; }
		public SapiGetSettingsResult(SapiGetSettingsParam param, ISapiContext ctx, ITask task, JSONObject obj) throws JSONException {
			super(param, ctx, task, obj);
			// Settings are parsed only from a valid response; getJSONObject throws if "data" is
			// missing, and otherwise the result holds null.
			this.data = isValidResult() ? new SapiSettingsData(obj.getJSONObject("data")) : null;
		}

		public SapiSettingsData getData() { return data; }
	}

}
