/*
 * Fetches scalar pool statistics through an authenticated request and turns the reply into
 * immutable value objects that can also be saved to and restored from the library's data stream.
 * SapiGetScalarParam names the endpoint and a coin key. Its createResult builds
 * SapiGetScalarResult, which passes the reply's "data" object through the context's
 * alterScalarData and parses it into SapiScalarData. That holds one SapiCoin with its SapiRewards
 * and SapiAccount list, and each account has an optional payout-rule subclass picked by its "type"
 * string. Missing numbers become Long.MIN_VALUE or Double.NEGATIVE_INFINITY, and every parcelable
 * reads fields in the order its save writes them.
 */
package com.ralrorix.an.app.sapi;

import android.content.Context;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiIncompatibleDataVersion;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.JSONUtils;
import com.google.common.collect.ImmutableList;
import com.ralrorix.an.app.R;
import com.ralrorix.an.app.sapi.SapiCommon.ISapiContext;
import com.ralrorix.an.app.sapi.SapiCommon.SapiAuthParam;
import com.ralrorix.an.app.sapi.SapiCommon.SapiResult;
import com.ralrorix.an.app.utils.StringUtils;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only a container for the nested static types; it has no state or behaviour of its own.
 */
public class SapiScalar {

	/**
	 * Request for the "scalar" endpoint. The coin key is not sent (the body is empty); it only
	 * selects which part of the returned "data" object is parsed.
	 */
	public static class SapiGetScalarParam extends SapiAuthParam {
		/**
		 * Used only after the reply arrives, as the member name inside "data" whose object is
		 * parsed; a key absent from the reply makes result parsing throw JSONException.
		 */
		public final String coinKey;

		public SapiGetScalarParam(String coinKey) {
			this.coinKey = coinKey;
		}

		@Override
		public String getSubPath() {
			return "scalar";
		}

		@Override
		protected JSONObject getPostContentParam(ISapiContext sapiContext, ITask task) throws JSONException {
			return new JSONObject();
		}

		@Override
		public SapiGetScalarResult createResult(ISapiContext sapiContext, ITask task, JSONObject result) throws JSONException {
			return new SapiGetScalarResult(this, sapiContext, task, result);
		}

		@Override
		public SapiGetScalarResult createErrorResult(ITaskContext taskContext, ITask task, ITaskError taskError) {
			return new SapiGetScalarResult(this, taskError);
		}
	}
	
	/**
	 * data is non-null only when the reply passed the base class's isValidResult check and parsing
	 * succeeded, so callers must test getData for null.
	 */
	public static class SapiGetScalarResult extends SapiResult<SapiGetScalarParam> {
		private final SapiScalarData data;
		
		public SapiGetScalarResult(SapiGetScalarParam param, ISapiContext sapiContext, ITask task, JSONObject jobject) throws JSONException {
			super(param, sapiContext, task, jobject);
			
			// The check runs after super has taken the reply; an invalid reply leaves data null
			// instead of attempting to parse members that may be absent.
			if (isValidResult()) {
				// The "data" object goes through the context's alterScalarData before parsing, and
				// the device clock is sampled here so the snapshot records its local receive time
				// separately from the server's "time".
				data = new SapiScalarData(param.coinKey, sapiContext.alterScalarData(jobject.getJSONObject("data")), System.currentTimeMillis());
			} else {
				data = null;
			}
		}
		
		public SapiGetScalarResult(SapiGetScalarParam param, ITaskError taskError) {
			super(param, taskError);
			data = null;
		}
		
		/**
		 * Null for error results and for replies that failed isValidResult.
		 */
		public SapiScalarData getData() { return data; }
	}

	/**
	 * One received snapshot: coin statistics, the server's time value and the local receive time,
	 * all final so an instance never changes after construction.
	 */
	public static class SapiScalarData extends ApiParcelable {
		/**
		 * Factory used by readObject to rebuild instances from saved stream data.
		 */
		public static final ApiCreator<SapiScalarData> CREATOR = new ApiCreator<SapiScalarData>() {
			@Override
			public SapiScalarData create(ApiDataInput src) { return new SapiScalarData(src); }
			@Override
			public SapiScalarData[] newArray(int size) { return new SapiScalarData[size]; }
		};
		
		public final SapiCoin coin;
		public final long time;
		public final long clientTimeMillis;
		
		/**
		 * Expects the coin object nested under the coinKey member with "time" beside it; for
		 * example {"time": 1700, "<coinKey>": {...}} yields time 1700. getJSONObject throws
		 * JSONException when the coin member is missing, while a missing time just becomes
		 * Long.MIN_VALUE.
		 */
		public SapiScalarData(String coinKey, JSONObject jobject, long clientTimeMillis) throws JSONException {
			coin = new SapiCoin(coinKey, jobject.getJSONObject(coinKey));
			time = jobject.optLong("time", Long.MIN_VALUE);
			this.clientTimeMillis = clientTimeMillis;
		}
		
		public SapiScalarData(ApiDataInput src) {
			// Data saved by app version code 8 or lower has a different layout, so it is refused
			// with ApiIncompatibleDataVersion rather than misread.
			if (src.getDataAppVersionCode() <= 8) throw new ApiIncompatibleDataVersion();
 
			// Reads in exactly the order save writes: coin, time, clientTimeMillis; changing one
			// side without the other shifts every later field.
			coin = src.readObject(SapiCoin.CREATOR);
			time = src.readLong();
			clientTimeMillis = src.readLong();
		}

		@Override
		public void save(ApiDataOutput dst, int flags) {			
			// The write order is the stream format; keep it in step with the stream constructor.
			dst.write(coin, flags);
			dst.write(time);
			dst.write(clientTimeMillis);
		}

		public SapiCoin getCoin() { return coin; }
		public long getTime() { return time; }
		public long getClientTimeMillis() { return clientTimeMillis; }

		@Override
		public int hashCode() {
			final int prime = 29;
			int result = 17;
			result = prime * result + EqualsUtils.hashCodeCheckNull(coin);
			result = prime * result + (int) (time ^ (time >>> 32));
			result = prime * result + (int) (clientTimeMillis ^ (clientTimeMillis >>> 32));
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof SapiScalarData)) return false;
			SapiScalarData other = (SapiScalarData) obj;
			return (other != null && EqualsUtils.equalsCheckNull(coin, other.coin) && time == other.time && clientTimeMillis == other.clientTimeMillis);
		}
	}
	
	/**
	 * Statistics for one coin. Each numeric field keeps its sentinel when the JSON key was
	 * missing, so readers should compare getters with Long.MIN_VALUE or Double.NEGATIVE_INFINITY
	 * before showing them.
	 */
	public static class SapiCoin extends ApiParcelable {
		public static final ApiCreator<SapiCoin> CREATOR = new ApiCreator<SapiCoin>() {
			@Override
			public SapiCoin create(ApiDataInput src) { return new SapiCoin(src); }
			@Override
			public SapiCoin[] newArray(int size) { return new SapiCoin[size]; }
		};
		
		public final String coinKey;
		private final boolean areColdDataOld;
		private final long currentBlock;
		private final long currentDifficulty;
		private final long currentRoundStart;
		private final double hrPoolScoring;
		private final double hrUser24h;
		private final double hrUser5m;
		private final double hrUser60m;
		private final double hrUserScoring;
		private final long lastShareAgo;
		private final double luckB10;
		private final double luckB250;
		private final double luckB50;
		private final long moniLowWorkers;
		private final long moniOffWorkers;
		private final long moniOkWorkers;
		private final long poolActiveWorkers;
		private final SapiRewards rewards;
		private final double roundProbability;
		public final ImmutableList<SapiAccount> accounts;
		
		/**
		 * Parses leniently: the opt calls return the fallback when a key is absent or not a
		 * number, and are_cold_data_old defaults to false. Only a non-object element in accounts,
		 * or an exception from a nested constructor, makes it throw JSONException.
		 */
		public SapiCoin(String coinKey, JSONObject jobject) throws JSONException {
			this.coinKey = coinKey;
			areColdDataOld = jobject.optBoolean("are_cold_data_old");
			currentBlock = jobject.optLong("current_block", Long.MIN_VALUE);
			currentDifficulty = jobject.optLong("current_difficulty", Long.MIN_VALUE);
			currentRoundStart = jobject.optLong("current_round_start", Long.MIN_VALUE);
			hrPoolScoring = jobject.optDouble("hr_pool_scoring", Double.NEGATIVE_INFINITY);
			hrUser24h = jobject.optDouble("hr_user_24h", Double.NEGATIVE_INFINITY);
			hrUser5m = jobject.optDouble("hr_user_5m", Double.NEGATIVE_INFINITY);
			hrUser60m = jobject.optDouble("hr_user_60m", Double.NEGATIVE_INFINITY);
			hrUserScoring = jobject.optDouble("hr_user_scoring", Double.NEGATIVE_INFINITY);
			lastShareAgo = jobject.optLong("last_share_ago", Long.MIN_VALUE);
			luckB10 = jobject.optDouble("luck_b10", Double.NEGATIVE_INFINITY);
			luckB250 = jobject.optDouble("luck_b250", Double.NEGATIVE_INFINITY);
			luckB50 = jobject.optDouble("luck_b50", Double.NEGATIVE_INFINITY);
			moniLowWorkers = jobject.optLong("moni_low_workers", Long.MIN_VALUE);
			moniOffWorkers = jobject.optLong("moni_off_workers", Long.MIN_VALUE);
			moniOkWorkers = jobject.optLong("moni_ok_workers", Long.MIN_VALUE);
			poolActiveWorkers = jobject.optLong("pool_active_workers", Long.MIN_VALUE);
			// The rewards member, fetched through the helper, is handed to SapiRewards, whose four
			// amounts fall back to NEGATIVE_INFINITY one by one.
			rewards = new SapiRewards(JSONUtils.optJSONObjectNotNull(jobject, "rewards"));
			roundProbability = jobject.optDouble("round_probability", Double.NEGATIVE_INFINITY);
			
			// Accounts are collected in array order into an immutable list; an empty array gives
			// an empty list.
			ImmutableList.Builder<SapiAccount> accountsB = new ImmutableList.Builder<>();
			JSONArray jaccounts = JSONUtils.optJSONArrayNotNull(jobject, "accounts");
			// getJSONObject(i) throws JSONException when an element is not an object, which aborts
			// parsing of the whole coin.
			for (int i = 0; i < jaccounts.length(); i++) accountsB.add(new SapiAccount(jaccounts.getJSONObject(i))); 
			accounts = accountsB.build();
		}

		public SapiCoin(ApiDataInput src) {
			// Saved coin data from app version code 13 or lower is refused with
			// ApiIncompatibleDataVersion.
			if (src.getDataAppVersionCode() <= 13) throw new ApiIncompatibleDataVersion();
 
			// Twenty-one values are read in the order save writes them; a new field must be
			// inserted at the same position on both sides.
			coinKey = src.readString();
			areColdDataOld = src.readBoolean();
			currentBlock = src.readLong();
			currentDifficulty = src.readLong();
			currentRoundStart = src.readLong();
			hrPoolScoring = src.readDouble();
			hrUser24h = src.readDouble();
			hrUser5m = src.readDouble();
			hrUser60m = src.readDouble();
			hrUserScoring = src.readDouble();
			lastShareAgo = src.readLong();
			luckB10 = src.readDouble();
			luckB250 = src.readDouble();
			luckB50 = src.readDouble();
			moniLowWorkers = src.readLong();
			moniOffWorkers = src.readLong();
			moniOkWorkers = src.readLong();
			poolActiveWorkers = src.readLong();
			rewards = src.readObject(SapiRewards.CREATOR);
			roundProbability = src.readDouble();
			accounts = src.readImmutableList(SapiAccount.CREATOR);
		}
		
		@Override
		public void save(ApiDataOutput dst, int flags) {			
			dst.write(coinKey);
			dst.write(areColdDataOld);
			dst.write(currentBlock);
			dst.write(currentDifficulty);
			dst.write(currentRoundStart);
			dst.write(hrPoolScoring);
			dst.write(hrUser24h);
			dst.write(hrUser5m);
			dst.write(hrUser60m);	 
			dst.write(hrUserScoring);
			dst.write(lastShareAgo);
			dst.write(luckB10);
			dst.write(luckB250);
			dst.write(luckB50);
			dst.write(moniLowWorkers);
			dst.write(moniOffWorkers);
			dst.write(moniOkWorkers);
			dst.write(poolActiveWorkers);
			dst.write(rewards, flags);
			dst.write(roundProbability);
			dst.write(accounts, flags);
		}

		public boolean getAreColdDataOld() { return areColdDataOld; }
		public long getCurrentBlock() { return currentBlock; }
		public long getCurrentDifficulty() { return currentDifficulty; }
		public long getCurrentRoundStart() { return currentRoundStart; }
		public double getHrPoolScoring() { return hrPoolScoring; }
		public double getHrUser24h() { return hrUser24h; }
		public double getHrUser5m() { return hrUser5m; }
		public double getHrUser60m() { return hrUser60m; }
		public double getHrUserScoring() { return hrUserScoring; }
		public long getLastShareAgo() { return lastShareAgo; }
		public double getLuckB10() { return luckB10; }
		public double getLuckB250() { return luckB250; }
		public double getLuckB50() { return luckB50; }
		public long getMoniLowWorkers() { return moniLowWorkers; }
		public long getMoniOffWorkers() { return moniOffWorkers; }
		public long getMoniOkWorkers() { return moniOkWorkers; }
		public long getPoolActiveWorkers() { return poolActiveWorkers; }
		public SapiRewards getRewards() { return rewards; }
		public double getRoundProbability() { return roundProbability; }
		public ImmutableList<SapiAccount> getAccounts() { return accounts; }

		@Override
		public int hashCode() {
			final int prime = 29;
			int result = 17;
			result = prime * result + EqualsUtils.hashCodeCheckNull(coinKey);
			result = prime * result + (areColdDataOld ? 1 : 0);
			result = prime * result + (int) (currentBlock ^ (currentBlock >>> 32));
			result = prime * result + (int) (currentDifficulty ^ (currentDifficulty >>> 32));
			result = prime * result + (int) (currentRoundStart ^ (currentRoundStart >>> 32));
			long hrPoolScoringTmp = Double.doubleToLongBits(hrPoolScoring);
			result = prime * result + (int) (hrPoolScoringTmp ^ (hrPoolScoringTmp >>> 32));
			long hrUser24hTmp = Double.doubleToLongBits(hrUser24h);
			result = prime * result + (int) (hrUser24hTmp ^ (hrUser24hTmp >>> 32));
			long hrUser5mTmp = Double.doubleToLongBits(hrUser5m);
			result = prime * result + (int) (hrUser5mTmp ^ (hrUser5mTmp >>> 32));
			long hrUser60mTmp = Double.doubleToLongBits(hrUser60m);
			result = prime * result + (int) (hrUser60mTmp ^ (hrUser60mTmp >>> 32));
			long hrUserScoringTmp = Double.doubleToLongBits(hrUserScoring);
			result = prime * result + (int) (hrUserScoringTmp ^ (hrUserScoringTmp >>> 32));
			result = prime * result + (int) (lastShareAgo ^ (lastShareAgo >>> 32));
			long luckB10Tmp = Double.doubleToLongBits(luckB10);
			result = prime * result + (int) (luckB10Tmp ^ (luckB10Tmp >>> 32));
			long luckB250Tmp = Double.doubleToLongBits(luckB250);
			result = prime * result + (int) (luckB250Tmp ^ (luckB250Tmp >>> 32));
			long luckB50Tmp = Double.doubleToLongBits(luckB50);
			result = prime * result + (int) (luckB50Tmp ^ (luckB50Tmp >>> 32));
			result = prime * result + (int) (moniLowWorkers ^ (moniLowWorkers >>> 32));
			result = prime * result + (int) (moniOffWorkers ^ (moniOffWorkers >>> 32));
			result = prime * result + (int) (moniOkWorkers ^ (moniOkWorkers >>> 32));
			result = prime * result + (int) (poolActiveWorkers ^ (poolActiveWorkers >>> 32));
			result = prime * result + EqualsUtils.hashCodeCheckNull(rewards);
			long roundProbabilityTmp = Double.doubleToLongBits(roundProbability);
			result = prime * result + (int) (roundProbabilityTmp ^ (roundProbabilityTmp >>> 32));
			result = prime * result + EqualsUtils.itemsHashCode(accounts);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof SapiCoin)) return false;
			SapiCoin other = (SapiCoin) obj;
			return (other != null && EqualsUtils.equalsCheckNull(coinKey, other.coinKey) && areColdDataOld == other.areColdDataOld
					&& currentBlock == other.currentBlock && currentDifficulty == other.currentDifficulty && currentRoundStart == other.currentRoundStart
					&& hrPoolScoring == other.hrPoolScoring && hrUser24h == other.hrUser24h && hrUser5m == other.hrUser5m && hrUser60m == other.hrUser60m
					&& hrUserScoring == other.hrUserScoring && lastShareAgo == other.lastShareAgo && luckB10 == other.luckB10
					&& luckB250 == other.luckB250 && luckB50 == other.luckB50 && moniLowWorkers == other.moniLowWorkers && moniOffWorkers == other.moniOffWorkers
					&& moniOkWorkers == other.moniOkWorkers && poolActiveWorkers == other.poolActiveWorkers && EqualsUtils.equalsCheckNull(rewards, other.rewards)
					&& roundProbability == other.roundProbability && EqualsUtils.itemsEqual(accounts, other.accounts));
		}
	}
	
	/**
	 * The four reward amounts of a coin, each NEGATIVE_INFINITY when its key was missing.
	 */
	public static class SapiRewards extends ApiParcelable {
		public static final ApiCreator<SapiRewards> CREATOR = new ApiCreator<SapiRewards>() {
			@Override
			public SapiRewards create(ApiDataInput src) { return new SapiRewards(src); }
			@Override
			public SapiRewards[] newArray(int size) { return new SapiRewards[size]; }
		};
		
		private final double yesterday;
		private final double allTimeEarned;
		private final double totalBalance;
		private final double unconfirmed;
		
		/**
		 * Declares JSONException but reads only through opt calls, so a missing or non-numeric
		 * member just yields the sentinel.
		 */
		public SapiRewards(JSONObject jobject) throws JSONException {
			yesterday = jobject.optDouble("yesterday", Double.NEGATIVE_INFINITY);
			allTimeEarned = jobject.optDouble("all_time_earned", Double.NEGATIVE_INFINITY);
			totalBalance = jobject.optDouble("total_balance", Double.NEGATIVE_INFINITY);
			unconfirmed = jobject.optDouble("unconfirmed", Double.NEGATIVE_INFINITY);
		}
		
		public SapiRewards(ApiDataInput src) {	
			// Saved reward data from app version code 15 or lower is refused with
			// ApiIncompatibleDataVersion.
			if (src.getDataAppVersionCode() <= 15) throw new ApiIncompatibleDataVersion();
 
			// Read order matches save: yesterday, allTimeEarned, totalBalance, unconfirmed.
			yesterday = src.readDouble();
			allTimeEarned = src.readDouble();
			totalBalance = src.readDouble();
			unconfirmed = src.readDouble();
		}
		
		@Override
		public void save(ApiDataOutput dst, int flags) {					
			dst.write(yesterday);
			dst.write(allTimeEarned);
			dst.write(totalBalance);
			dst.write(unconfirmed);
		}

		public double getYesterday() { return yesterday; }
		public double getAllTimeEarned() { return allTimeEarned; }
		public double getTotalBalance() { return totalBalance; }
		public double getUnconfirmed() { return unconfirmed; }

		@Override
		public int hashCode() {
			final int prime = 29;
			int result = 17;
			long yesterdayTmp = Double.doubleToLongBits(yesterday);
			result = prime * result + (int) (yesterdayTmp ^ (yesterdayTmp >>> 32));
			long allTimeEarnedTmp = Double.doubleToLongBits(allTimeEarned);
			result = prime * result + (int) (allTimeEarnedTmp ^ (allTimeEarnedTmp >>> 32));
			long totalBalanceTmp = Double.doubleToLongBits(totalBalance);
			result = prime * result + (int) (totalBalanceTmp ^ (totalBalanceTmp >>> 32));
			long unconfirmedTmp = Double.doubleToLongBits(unconfirmed);
			result = prime * result + (int) (unconfirmedTmp ^ (unconfirmedTmp >>> 32));
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof SapiRewards)) return false;
			SapiRewards other = (SapiRewards) obj;
			return (other != null && yesterday == other.yesterday && allTimeEarned == other.allTimeEarned 
					&& totalBalance == other.totalBalance && unconfirmed == other.unconfirmed);
		}
	}
	
	/**
	 * One account entry with an optional payout rule and an optional last payout time, each null
	 * when absent.
	 */
	public static class SapiAccount extends ApiParcelable {
		public static final ApiCreator<SapiAccount> CREATOR = new ApiCreator<SapiAccount>() {
			@Override
			public SapiAccount create(ApiDataInput src) { return new SapiAccount(src); }
			@Override
			public SapiAccount[] newArray(int size) { return new SapiAccount[size]; }
		};
		
		private final int id;
		private final String name;
		private final double balance;
		private final SapiPayoutRule optPayoutRule;
		private final DateTime optLastPayout;
		
		public SapiAccount(JSONObject jobject) throws JSONException {
			// optInt yields 0 when "id" is missing, so an id of 0 cannot be told apart from no id.
			id = jobject.optInt("id");
			name = JSONUtils.optStringNotNull(jobject, "name");
			balance = jobject.optDouble("balance", Double.NEGATIVE_INFINITY);
			// An unrecognised rule type makes createFromJsonIfCan return null, which is stored as
			// no rule.
			optPayoutRule = SapiPayoutRule.createFromJsonIfCan(JSONUtils.optJSONObjectNotNull(jobject, "payout_rule"));
			// isNull is true for a missing key and for JSON null; otherwise the value is taken as
			// seconds and scaled to milliseconds, so 1500 becomes a DateTime 1,500,000 ms after
			// the epoch. A non-numeric value reads as 0, the epoch.
			optLastPayout = jobject.isNull("last_payout") ? null : new DateTime(jobject.optLong("last_payout") * 1000L);
		}
		
		/**
		 * Unlike the other stream constructors in this class, this one performs no version check.
		 */
		public SapiAccount(ApiDataInput src) {	
			id = src.readInt();
			name = src.readString();
			balance = src.readDouble();
			// The rule field has an abstract type with no CREATOR of its own, so it goes through
			// the WithName read and write pair instead of readObject; the cast assumes a
			// SapiPayoutRule was written.
			optPayoutRule = (SapiPayoutRule) src.readOptParcelableWithName();
			// Matches writeOpt in save, keeping the last payout optional across a save and
			// restore.
			optLastPayout = src.readOptDateTime();
		}
		
		@Override
		public void save(ApiDataOutput dst, int flags) {					
			dst.write(id);
			dst.write(name);
			dst.write(balance);
			dst.writeOptWithName(optPayoutRule, flags);
			dst.writeOpt(optLastPayout);
		}

		public int getId() { return id; }
		public String getName() { return name; }
		public double getBalance() { return balance; }
		public SapiPayoutRule getOptPayoutRule() { return optPayoutRule; }
		public DateTime getOptLastPayout() { return optLastPayout; }

		@Override
		public int hashCode() {
			final int prime = 29;
			int result = 17;
			result = prime * result + id;
			result = prime * result + EqualsUtils.hashCodeCheckNull(name);
			long balanceTmp = Double.doubleToLongBits(balance);
			result = prime * result + (int) (balanceTmp ^ (balanceTmp >>> 32));
			result = prime * result + EqualsUtils.hashCodeCheckNull(optPayoutRule);
			result = prime * result + EqualsUtils.hashCodeCheckNull(optLastPayout);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof SapiAccount)) return false;
			SapiAccount other = (SapiAccount) obj;
			return (other != null && id == other.id && EqualsUtils.equalsCheckNull(name, other.name) && balance == other.balance 
					&& EqualsUtils.equalsCheckNull(optPayoutRule, other.optPayoutRule) && EqualsUtils.equalsCheckNull(optLastPayout, other.optLastPayout));
		}
	}

	/**
	 * Base of the payout rules. It keeps the raw "type" string and writes it first, so each
	 * subclass's save and stream constructor must call super before handling its own field.
	 */
	public static abstract class SapiPayoutRule extends ApiParcelable {
		private final String type;
		
		/**
		 * Picks the subclass by the "type" string: threshold, daily, weekly or monthly. Any other
		 * string returns null instead of throwing, but the chosen subclass constructor still
		 * throws JSONException when its own required member is missing.
		 */
		public static SapiPayoutRule createFromJsonIfCan(JSONObject jobject) throws JSONException {
			final String type = JSONUtils.optStringNotNull(jobject, "type");
			
			switch (type) {
			case "threshold": return new SapiPayoutRuleThreshold(jobject);
			case "daily": return new SapiPayoutRuleDaily(jobject);
			case "weekly": return new SapiPayoutRuleWeekly(jobject);
			case "monthly": return new SapiPayoutRuleMonthly(jobject);
			default: return null;
			}
		}
		
		public SapiPayoutRule(JSONObject jobject) throws JSONException {
			// getString throws JSONException when "type" is absent.
			type = jobject.getString("type");
		}
		
		public SapiPayoutRule(ApiDataInput src) {
			type = src.readString();
		}
		
		@Override
		public void save(ApiDataOutput dst, int flags) {			
			dst.write(type);
		}

		public String getType() { return type; }

		@Override
		public int hashCode() {
			final int prime = 29;
			int result = 17;
			result = prime * result + EqualsUtils.hashCodeCheckNull(type);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof SapiPayoutRule)) return false;
			SapiPayoutRule other = (SapiPayoutRule) obj;
			return (other != null && EqualsUtils.equalsCheckNull(type, other.type));
		}

		/**
		 * Builds the display text for the rule; stringLiveUnit is used only by the threshold rule.
		 */
		public abstract String getTextValue(Context context, String stringLiveUnit);
	}
	
	public static class SapiPayoutRuleThreshold extends SapiPayoutRule {
		public static final ApiCreator<SapiPayoutRuleThreshold> CREATOR = new ApiCreator<SapiPayoutRuleThreshold>() {
			@Override
			public SapiPayoutRuleThreshold create(ApiDataInput src) { return new SapiPayoutRuleThreshold(src); }
			@Override
			public SapiPayoutRuleThreshold[] newArray(int size) { return new SapiPayoutRuleThreshold[size]; }
		};
		
		/**
		 * NEGATIVE_INFINITY when the reply has no usable "threshold", which getTextValue shows as
		 * "---".
		 */
		private final double threshold;
		
		public SapiPayoutRuleThreshold(JSONObject jobject) throws JSONException {
			super(jobject);
			threshold = jobject.optDouble("threshold", Double.NEGATIVE_INFINITY);
		}
		
		public SapiPayoutRuleThreshold(ApiDataInput src) {
			super(src);
			threshold = src.readDouble();
		}
		
		@Override
		public void save(ApiDataOutput dst, int flags) {
			// The base type string goes out before the threshold, mirroring super(src) in the
			// stream constructor.
			super.save(dst, flags);
			dst.write(threshold);
		}

		public double getThreshold() { return threshold; }
		
		@Override
		public int hashCode() {
			final int prime = 29;
			int result = 17;
			long thresholdTmp = Double.doubleToLongBits(threshold);
			result = prime * result + (int) (thresholdTmp ^ (thresholdTmp >>> 32));
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof SapiPayoutRuleThreshold)) return false;
			SapiPayoutRuleThreshold other = (SapiPayoutRuleThreshold) obj;
			return (other != null && threshold == other.threshold);
		}

		@Override
		public String getTextValue(Context context, String stringLiveUnit) {
			// Unless the sentinel is set, the "^d^" marker in the resource text is replaced by the
			// formatted threshold, a space and the unit string.
			return threshold == Double.NEGATIVE_INFINITY ? "---" : context.getString(R.string.payout_rule_threshold).replace("^d^", StringUtils.formatDouble(threshold, 2, 8, 12) + " " + stringLiveUnit);
		}
	}
	
	public static class SapiPayoutRuleDaily extends SapiPayoutRule {
		public static final ApiCreator<SapiPayoutRuleDaily> CREATOR = new ApiCreator<SapiPayoutRuleDaily>() {
			@Override
			public SapiPayoutRuleDaily create(ApiDataInput src) { return new SapiPayoutRuleDaily(src); }
			@Override
			public SapiPayoutRuleDaily[] newArray(int size) { return new SapiPayoutRuleDaily[size]; }
		};
		
		/**
		 * Kept as the raw string from the reply and shown without formatting.
		 */
		private final String time;
		
		public SapiPayoutRuleDaily(JSONObject jobject) throws JSONException {
			super(jobject);
			// Required: a daily rule without "time" throws JSONException and fails parsing of the
			// whole account.
			time = jobject.getString("time");
		}
		
		public SapiPayoutRuleDaily(ApiDataInput src) {
			super(src);
			time = src.readString();
		}
		
		@Override
		public void save(ApiDataOutput dst, int flags) {
			super.save(dst, flags);
			dst.write(time);
		}

		public String getTime() { return time; }

		@Override
		public int hashCode() {
			final int prime = 29;
			int result = 17;
			result = prime * result + EqualsUtils.hashCodeCheckNull(time);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof SapiPayoutRuleDaily)) return false;
			SapiPayoutRuleDaily other = (SapiPayoutRuleDaily) obj;
			return (other != null && EqualsUtils.equalsCheckNull(time, other.time));
		}

		@Override
		public String getTextValue(Context context, String stringLiveUnit) {
			// Inserts the raw time string in place of the "^d^" marker.
			return context.getString(R.string.payout_rule_daily).replace("^d^", time);
		}
	}

	public static class SapiPayoutRuleWeekly extends SapiPayoutRule {
		public static final ApiCreator<SapiPayoutRuleWeekly> CREATOR = new ApiCreator<SapiPayoutRuleWeekly>() {
			@Override
			public SapiPayoutRuleWeekly create(ApiDataInput src) { return new SapiPayoutRuleWeekly(src); }
			@Override
			public SapiPayoutRuleWeekly[] newArray(int size) { return new SapiPayoutRuleWeekly[size]; }
		};
		
		/**
		 * One-based day, used as index dayInPeriod - 1 into the days_of_week array.
		 */
		private final int dayInPeriod;
		
		public SapiPayoutRuleWeekly(JSONObject jobject) throws JSONException {
			super(jobject);
			// getInt throws JSONException when day_in_period is missing or not numeric, so a
			// malformed weekly rule fails the parse instead of becoming null.
			dayInPeriod = jobject.getInt("day_in_period");
		}
		
		public SapiPayoutRuleWeekly(ApiDataInput src) {
			super(src);
			dayInPeriod = src.readInt();
		}
		
		@Override
		public void save(ApiDataOutput dst, int flags) {
			super.save(dst, flags);
			dst.write(dayInPeriod);
		}

		public int getDayInPeriod() { return dayInPeriod; }
		
		@Override
		public int hashCode() {
			final int prime = 29;
			int result = 17;
			result = prime * result + dayInPeriod;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof SapiPayoutRuleWeekly)) return false;
			SapiPayoutRuleWeekly other = (SapiPayoutRuleWeekly) obj;
			return (other != null && dayInPeriod == other.dayInPeriod);
		}

		@Override
		public String getTextValue(Context context, String stringLiveUnit) {
			// Day 1 reads index 0 and day 3 reads index 2; a value below 1 or above the array's
			// length throws ArrayIndexOutOfBoundsException.
			return context.getString(R.string.payout_rule_weekly).replace("^d^", context.getResources().getStringArray(R.array.days_of_week)[dayInPeriod - 1]);
		}
	}
	
	public static class SapiPayoutRuleMonthly extends SapiPayoutRule {
		public static final ApiCreator<SapiPayoutRuleMonthly> CREATOR = new ApiCreator<SapiPayoutRuleMonthly>() {
			@Override
			public SapiPayoutRuleMonthly create(ApiDataInput src) { return new SapiPayoutRuleMonthly(src); }
			@Override
			public SapiPayoutRuleMonthly[] newArray(int size) { return new SapiPayoutRuleMonthly[size]; }
		};
		
		/**
		 * One-based day, used as index dayInPeriod - 1 into the days_of_month array.
		 */
		private final int dayInPeriod;
		
		public SapiPayoutRuleMonthly(JSONObject jobject) throws JSONException {
			super(jobject);
			// Like the weekly rule, a missing or non-numeric day_in_period throws JSONException
			// here.
			dayInPeriod = jobject.getInt("day_in_period");
		}
		
		public SapiPayoutRuleMonthly(ApiDataInput src) {
			super(src);
			dayInPeriod = src.readInt();
		}
		
		@Override
		public void save(ApiDataOutput dst, int flags) {
			super.save(dst, flags);
			dst.write(dayInPeriod);
		}

		public int getDayInPeriod() { return dayInPeriod; }
		
		@Override
		public int hashCode() {
			final int prime = 29;
			int result = 17;
			result = prime * result + dayInPeriod;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof SapiPayoutRuleMonthly)) return false;
			SapiPayoutRuleMonthly other = (SapiPayoutRuleMonthly) obj;
			return (other != null && dayInPeriod == other.dayInPeriod);
		}

		@Override
		public String getTextValue(Context context, String stringLiveUnit) {
			// Day 1 reads index 0 of days_of_month; values below 1 or beyond the array's length
			// throw ArrayIndexOutOfBoundsException.
			return context.getString(R.string.payout_rule_monthly).replace("^d^", context.getResources().getStringArray(R.array.days_of_month)[dayInPeriod - 1]);
		}
	}
}
