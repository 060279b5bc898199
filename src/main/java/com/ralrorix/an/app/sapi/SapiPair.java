/*
 * Pairs this device with an account using a pair token. SapiPairParam posts the pair token
 * together with every device field, nulls included. SapiPairResult reads the issued auth token and
 * device label from the reply's data object when the result is valid. SapiDeviceParams is an
 * immutable, serializable set of device details. It can be built from the running device, from
 * JSON or from saved data, written back to JSON, merged with newer values, or reduced to only the
 * fields that changed.
 */
package com.ralrorix.an.app.sapi;

import static com.ralrorix.an.app.sapi.SapiUtils.optInt;
import static com.ralrorix.an.app.sapi.SapiUtils.optString;
import static com.ralrorix.an.app.sapi.SapiUtils.putOpt;

import android.os.Build;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.utils.AppUtils;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.JSONUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralrorix.an.app.sapi.SapiCommon.ISapiContext;
import com.ralrorix.an.app.sapi.SapiCommon.SapiParam;
import com.ralrorix.an.app.sapi.SapiCommon.SapiResult;

import org.json.JSONException;
import org.json.JSONObject;

public class SapiPair {

    /**
     * Uses SapiParam rather than SapiAuthParam, so pairing works before any auth token is stored.
     */
    public static class SapiPairParam extends SapiParam {
        private final String pairToken;
        private final SapiDeviceParams deviceParams;

        public SapiPairParam(String pairToken, SapiDeviceParams deviceParams) {
            this.pairToken = pairToken;
            this.deviceParams = deviceParams;
        }

        public String getPairToken() {
            return pairToken;
        }

        public SapiDeviceParams getDeviceParams() {
            return deviceParams;
        }

        @Override
        protected JSONObject getPostContentParam(ISapiContext context, ITask owner) throws JSONException {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("pair_token", pairToken);
            // Passing true writes every device key, even those without a value. A null
            // deviceParams throws NullPointerException here.
            deviceParams.setupJSON(jsonParam, true);
            return jsonParam;
        }

        @Override
        public SapiPairResult createResult(ISapiContext context, ITask owner, JSONObject jsonResult) throws JSONException {
            return new SapiPairResult(this, context, owner, jsonResult);
        }

        @Override
        public SapiPairResult createErrorResult(ITaskContext context, ITask owner, ITaskError error) {
            return new SapiPairResult(this, error);
        }

        @Override
        public String getSubPath() {
            return "pair";
        }
    }

    public static class SapiPairResult extends SapiResult<SapiPairParam> {

        private final String token;
        private final String deviceLabel;

        public SapiPairResult(SapiPairParam param, ITaskError error) {
            super(param, error);
            this.token = null;
            this.deviceLabel = null;
        }

        /**
         * The super call has already set the error from status_code, so isValidResult reflects the
         * server status at this point.
         */
        public SapiPairResult(SapiPairParam param, ISapiContext context, ITask owner, JSONObject jsonResult) throws JSONException {
            super(param, context, owner, jsonResult);

            if (isValidResult()) {
                JSONObject jsonData = jsonResult.getJSONObject("data");

                // A reply with a valid status but no data object or no token throws JSONException,
                // which SapiParam.createResult reports as a connection error.
                token = jsonData.getString("token");
                deviceLabel = JSONUtils.optStringNotNull(jsonData, "device_label");
            }
            else {
                // On an error result both fields stay null, so getToken returns null whenever the
                // result carries an error.
                token = null;
                deviceLabel = null;
            }
        }

        public String getToken() {
            return token;
        }

        public String getDeviceLabel() {
            return deviceLabel;
        }
    }

    /**
     * Immutable device description that pairing and change tracking work on; it can be saved and
     * restored through CREATOR.
     */
    public static class SapiDeviceParams extends ApiParcelable {
        public static final ApiCreator<SapiDeviceParams> CREATOR = new ApiCreator<SapiDeviceParams>() {
            @Override
            public SapiDeviceParams create(ApiDataInput di) {
                return new SapiDeviceParams(di);
            }

            @Override
            public SapiDeviceParams[] newArray(int length) {
                return new SapiDeviceParams[length];
            }
        };

        /**
         * Any field may be null. In an instance produced by extractChangesOnly, null means that
         * field did not change.
         */
        private final String platform;
        private final String deviceMake;
        private final Integer appVersionCode;
        private final String language;
        private final String country;
        private final String firebaseNotificationToken;

        private SapiDeviceParams(String platform, String deviceMake, Integer appVersionCode, String language, String country, String firebaseNotificationToken) {
            this.platform = platform;
            this.deviceMake = deviceMake;
            this.appVersionCode = appVersionCode;
            this.language = language;
            this.country = country;
            this.firebaseNotificationToken = firebaseNotificationToken;
        }

        /**
         * Must mirror save exactly: two optional strings, then a presence flag followed by an int
         * for the version code, then three optional strings.
         */
        public SapiDeviceParams(ApiDataInput di) {
            platform = di.readOptString();
            deviceMake = di.readOptString();

            appVersionCode = di.readBoolean() ? di.readInt() : null;

            language = di.readOptString();
            country = di.readOptString();

            firebaseNotificationToken = di.readOptString();
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.writeOpt(platform);
            out.writeOpt(deviceMake);

            // The flag that is written also serves as the branch condition, so the int follows
            // only when a version code exists, matching the reader.
            if (out.write(appVersionCode != null)) {
                out.write(appVersionCode.intValue());
            }

            out.writeOpt(language);
            out.writeOpt(country);
            out.writeOpt(firebaseNotificationToken);
        }

        /**
         * Values for missing keys come from the SapiUtils helpers.
         */
        public SapiDeviceParams(JSONObject jsonObject) throws JSONException {
            platform = optString(jsonObject, "platform");
            deviceMake = optString(jsonObject, "device_make");
            appVersionCode = optInt(jsonObject, "app_version_code");
            language = optString(jsonObject, "language");
            country = optString(jsonObject, "country");
            firebaseNotificationToken = optString(jsonObject, "firebase_notification_token");
        }

        /**
         * nullFieldsIncluded decides whether fields holding null are still written as keys; the
         * pair request passes true.
         */
        public void setupJSON(JSONObject jsonObject, boolean nullFieldsIncluded) throws JSONException {
            putOpt(jsonObject, "platform", platform, nullFieldsIncluded);
            // device make is cut to at most 30 chars
            putOpt(jsonObject, "device_make", deviceMake == null ? null : deviceMake.length() > 30 ? deviceMake.substring(0, 30) : deviceMake, nullFieldsIncluded);
            putOpt(jsonObject, "app_version_code", appVersionCode, nullFieldsIncluded);
            putOpt(jsonObject, "language", language, nullFieldsIncluded);
            putOpt(jsonObject, "country", country, nullFieldsIncluded);
            putOpt(jsonObject, "firebase_notification_token", firebaseNotificationToken, nullFieldsIncluded);
        }

        public String getPlatform() {
            return platform;
        }

        public String getDeviceMake() {
            return deviceMake;
        }

        public Integer getAppVersionCode() {
            return appVersionCode;
        }

        public String getLanguage() {
            return language;
        }

        public String getCountry() {
            return country;
        }

        public String getFirebaseNotificationToken() {
            return firebaseNotificationToken;
        }

        @Override
        public int hashCode() {
            // Hashes the same six fields that equals compares, with nulls handled, so equal
            // objects get equal hashes.
            final int prime = 29;
            int result = 17;
            result = prime * result + EqualsUtils.hashCodeCheckNull(platform);
            result = prime * result + EqualsUtils.hashCodeCheckNull(deviceMake);
            result = prime * result + EqualsUtils.hashCodeCheckNull(appVersionCode);
            result = prime * result + EqualsUtils.hashCodeCheckNull(language);
            result = prime * result + EqualsUtils.hashCodeCheckNull(country);
            result = prime * result + EqualsUtils.hashCodeCheckNull(firebaseNotificationToken);
            return result;
        }

        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;

            if (!(obj instanceof SapiDeviceParams))
                return false;

            SapiDeviceParams other = (SapiDeviceParams) obj;
            if (other == null)
                return false;

            if (!EqualsUtils.equalsCheckNull(platform, other.platform))
                return false;
            if (!EqualsUtils.equalsCheckNull(deviceMake, other.deviceMake))
                return false;
            if (!EqualsUtils.equalsCheckNull(appVersionCode, other.appVersionCode))
                return false;
            if (!EqualsUtils.equalsCheckNull(language, other.language))
                return false;
            if (!EqualsUtils.equalsCheckNull(country, other.country))
                return false;
            if (!EqualsUtils.equalsCheckNull(firebaseNotificationToken, other.firebaseNotificationToken))
                return false;

            return true;
        }

        /**
         * Gathers the current device values: a platform string such as "android 28" built from
         * SDK_INT, the model name, the raw version code, language and country from the context,
         * and the Firebase token. That token is null until Firebase has issued one.
         */
        public static SapiDeviceParams createCurrent(ISapiContext context) {
            return new SapiDeviceParams(
                    "android " + Build.VERSION.SDK_INT,
                    AppUtils.getModelName(),
                    AppUtils.getAppVersionCodeRaw(),
                    context.getAppCurrentLangAbbrev(),
                    context.getPrimaryCountryAbbrev(),
                    FirebaseInstanceId.getInstance().getToken()
            );
        }

        /**
         * Each non-null field of newerData wins, and each null keeps this object's value. For
         * example, old language "en" with newer null gives "en", while newer "de" gives "de". A
         * merge can therefore never clear a field.
         */
        public SapiDeviceParams mergeWithNewerData(SapiDeviceParams newerData) {
            return new SapiDeviceParams(
                    newerData.platform != null ? newerData.platform : platform,
                    newerData.deviceMake != null ? newerData.deviceMake : deviceMake,
                    newerData.appVersionCode != null ? newerData.appVersionCode : appVersionCode,
                    newerData.language != null ? newerData.language : language,
                    newerData.country != null ? newerData.country : country,
                    newerData.firebaseNotificationToken != null ? newerData.firebaseNotificationToken : firebaseNotificationToken
            );
        }

        /**
         * A field equal to this object's becomes null, and a differing field takes the newer
         * value. For example, country "US" against "US" gives null, while version code 10 against
         * 11 gives 11.
         */
        public SapiDeviceParams extractChangesOnly(SapiDeviceParams newerData) {
            // null means no change
            return new SapiDeviceParams(
                    !EqualsUtils.equalsCheckNull(platform, newerData.platform) ? newerData.platform : null,
                    !EqualsUtils.equalsCheckNull(deviceMake, newerData.deviceMake) ? newerData.deviceMake : null,
                    !EqualsUtils.equalsCheckNull(appVersionCode, newerData.appVersionCode) ? newerData.appVersionCode : null,
                    !EqualsUtils.equalsCheckNull(language, newerData.language) ? newerData.language : null,
                    !EqualsUtils.equalsCheckNull(country, newerData.country) ? newerData.country : null,
                    !EqualsUtils.equalsCheckNull(firebaseNotificationToken, newerData.firebaseNotificationToken) ? newerData.firebaseNotificationToken : null
            );
        }
    }
}
