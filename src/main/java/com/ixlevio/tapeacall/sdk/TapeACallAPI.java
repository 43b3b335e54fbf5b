/*
 * Turns each server command into a TapeACallAPIRequest without sending it. Every public method
 * builds a fresh parameter map whose "command" entry names the operation and adds only the
 * arguments that are non-null. It then hands that map, a freshly built header map, and the stored
 * protocol and URL to GETRequest. All commands, including those that post or delete, are prepared
 * as GET requests with their parameters in the query string. The caller must then call connect on
 * the returned request with a handler, and until then no network traffic happens.
 */
package com.ixlevio.tapeacall.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TapeACallAPI {

	/**
	 * The context is read only by generateHeaders for package and telephony lookups; apiProtocol
	 * and apiURL are copied into every request, which joins them as protocol + "://" + URL.
	 */
	protected Context context;
    protected String apiProtocol;
    protected String apiURL;

    public TapeACallAPI(Context context, String apiProtocol, String apiURL) {
        this.apiProtocol = apiProtocol;
        this.apiURL = apiURL;
        this.context = context;
    }

    /**
     * Builds the app, device and carrier headers sent with every command. It runs once per
     * request, so a change of locale or carrier shows up in the next request. It never throws:
     * failures are swallowed, and the map may come back empty.
     */
    private HashMap<String, String> generateHeaders() {

        HashMap<String, String> headers = new HashMap<String, String>();
        String appBuild = "";

        // The build value comes from the application's meta-data key "build"; if the meta-data
        // bundle is missing, the lookup throws and app_build stays an empty string.
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appBuild = app.metaData.getString("build");
        } catch (Exception e) {
            //Failed to get app's build number
            //Does _not_ need to be handled!
        }

        // Both lookups come before any put, so if the telephony service or the package info cannot
        // be read, the catch below returns a map with no headers at all.
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            String mcc = "";
            String mnc = "";
            String networkOperator = telephonyManager.getNetworkOperator();
            // The operator string is split after its third character: "123456" gives mcc "123" and
            // mnc "456", and "12345" gives "123" and "45". A null string or one shorter than three
            // characters leaves both empty.
            if (networkOperator != null && networkOperator.length() >= 3) {
                mcc = networkOperator.substring(0, 3); //The first three characters represent the mobile country code
                mnc = networkOperator.substring(3); //The remaining characters are the mobile network code
            }

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // Values that can be null fall back to an empty string; app_version and app_identifier
            // come straight from the package info.
            headers.put("app_language", (Locale.getDefault().getLanguage() != null) ? Locale.getDefault().getLanguage() : "");
            headers.put("app_timezone", TimeZone.getDefault().getID());
            headers.put("app_country", Locale.getDefault().getCountry());
            headers.put("app_version", pInfo.versionName);
            headers.put("app_platform", "android");
            headers.put("app_identifier", pInfo.packageName);
            headers.put("app_build", appBuild);
            headers.put("device_carrier_name", (telephonyManager.getNetworkOperatorName() != null) ? telephonyManager.getNetworkOperatorName() : "");
            headers.put("device_carrier_country", (telephonyManager.getSimCountryIso() != null) ? telephonyManager.getSimCountryIso() : "");
            headers.put("device_carrier_mcc", (mcc != null) ? mcc : "");
            headers.put("device_machine", Build.MANUFACTURER);
            headers.put("device_model", (Build.MODEL != null) ? Build.MODEL : "");
            headers.put("device_system_name", "Android OS");
            headers.put("device_system_version", (Build.VERSION.RELEASE != null) ? Build.VERSION.RELEASE : "");
            headers.put("device_carrier_mnc", (mnc != null) ? mnc : "");

        } catch (Exception e) {

        }

        return headers;
    }

    /**
     * Sends each entry of settings under a bracketed key, so {"mode": "1"} becomes
     * settings[mode]=1; settings itself must not be null.
     */
    public TapeACallAPIRequest postAccountSettings (HashMap<String, String> settings, String activationToken) {

        TapeACallAPIRequest request = new TapeACallAPIRequest();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "post_account_settings");
        // The token is optional here and in the other methods: when it is null the parameter is
        // left out rather than sent empty.
        if (activationToken != null) params.put("activation_token", activationToken);

        for (Map.Entry<String, String> e : settings.entrySet()) {
            String key = e.getKey();
            String value = e.getValue();

            // Entries with a null key are dropped.
            if (key != null) {
                params.put("settings["+key+"]", value);
            }
        }

        // GETRequest only records the parameters, headers and endpoint; nothing is sent until
        // connect is called on the returned request.
        request.GETRequest(params, generateHeaders(), this.apiProtocol, this.apiURL);

        return request;
    }

    /**
     * Sends the command with the optional token; the reply reaches the handler passed to connect.
     */
    public TapeACallAPIRequest getAccountSettings(String activationToken) {

        TapeACallAPIRequest request = new TapeACallAPIRequest();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "get_account_settings");
        if (activationToken != null) params.put("activation_token", activationToken);

        request.GETRequest(params, generateHeaders(), this.apiProtocol, this.apiURL);

        return request;
    }

    /**
     * Each locale field is optional, so a call with all four null sends only the command.
     */
    public TapeACallAPIRequest postAccountLocale(String language, String country, String timezone, String activationToken) {

        TapeACallAPIRequest request = new TapeACallAPIRequest();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "post_account_locale");
        if (language != null) params.put("language", language);
        if (country != null) params.put("country", country);
        if (timezone != null) params.put("timezone", timezone);
        if (activationToken != null) params.put("activation_token", activationToken);

        request.GETRequest(params, generateHeaders(), this.apiProtocol, this.apiURL);

        return request;
    }

    /**
     * Code, phone number and country travel in the query string like every other parameter.
     */
    public TapeACallAPIRequest postActivationCode(String code, String phoneNumber, String country) {
        TapeACallAPIRequest request = new TapeACallAPIRequest();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "post_activation_code");
        if (code != null) params.put("code", code);
        if (phoneNumber != null) params.put("phone_number", phoneNumber);
        if (country != null) params.put("country", country);
        
        Log.v("DEBUG", "WARNING postActivationCode is NOT fully implemented yet.  We need to pass the installID and apsToken");

        request.GETRequest(params, generateHeaders(), this.apiProtocol, this.apiURL);

        return request;
    }

    /**
     * Takes no arguments and sends no token, so the request carries only the command and the
     * headers.
     */
    public TapeACallAPIRequest getAccessNumbers() {
        TapeACallAPIRequest request = new TapeACallAPIRequest();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "get_access_numbers");

        request.GETRequest(params, generateHeaders(), this.apiProtocol, this.apiURL);

        return request;
    }

    /**
     * Phone number and country are both optional; with both null only the command is sent.
     */
    public TapeACallAPIRequest getActivationCode(String phoneNumber, String country) {

        TapeACallAPIRequest request = new TapeACallAPIRequest();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "get_activation_code");
        if (phoneNumber != null) params.put("phone_number", phoneNumber);
        if (country != null) params.put("country", country);

        request.GETRequest(params, generateHeaders(), this.apiProtocol, this.apiURL);

        return request;
    }

    /**
     * Sends only the command and headers, as getConfig below does.
     */
    public TapeACallAPIRequest getDynamicDialog() {

        TapeACallAPIRequest request = new TapeACallAPIRequest();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "get_dynamic_dialog");

        request.GETRequest(params, generateHeaders(), this.apiProtocol, this.apiURL);

        return request;
    }

    public TapeACallAPIRequest getConfig() {

        TapeACallAPIRequest request = new TapeACallAPIRequest();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "get_config");

        request.GETRequest(params, generateHeaders(), this.apiProtocol, this.apiURL);

        return request;
    }

    /**
     * The document name is passed as given; the request URL-encodes it when it builds the query.
     */
    public TapeACallAPIRequest getDocument(String document) {

        TapeACallAPIRequest request = new TapeACallAPIRequest();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "get_document");
        if (document != null) params.put("document", document);

        request.GETRequest(params, generateHeaders(), this.apiProtocol, this.apiURL);

        return request;
    }

    /**
     * Requests the Android-specific purchase identifier, with the optional token.
     */
    public TapeACallAPIRequest getInAppPurchaseProductID(String activationToken) {

        TapeACallAPIRequest request = new TapeACallAPIRequest();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "get_android_in_app_purchase_id");
        if (activationToken != null) params.put("activation_token", activationToken);

        request.GETRequest(params, generateHeaders(), this.apiProtocol, this.apiURL);

        return request;
    }

    /**
     * page is always sent, converted to decimal text: 2 becomes "2", and zero or negative values
     * are sent unchanged.
     */
    public TapeACallAPIRequest getRecordings(int page, String activationToken) {

        TapeACallAPIRequest request = new TapeACallAPIRequest();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "get_recordings");
        params.put("page", String.valueOf(page));
        if (activationToken != null) params.put("activation_token", activationToken);

        request.GETRequest(params, generateHeaders(), this.apiProtocol, this.apiURL);

        return request;
    }

    /**
     * data and signature are optional and go in the query string, where the request URL-encodes
     * them.
     */
    public TapeACallAPIRequest postGooglePlayInAppPurchase(String data, String signature, String activationToken) {

        TapeACallAPIRequest request = new TapeACallAPIRequest();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "post_google_play_in_app_purchase");
        if (data != null) params.put("data", data);
        if (signature != null) params.put("signature", signature);
        if (activationToken != null) params.put("activation_token", activationToken);

        request.GETRequest(params, generateHeaders(), this.apiProtocol, this.apiURL);

        return request;

    }

    /**
     * The recording ID is sent under the key "id", not "recording_id"; label and id are each left
     * out when null.
     */
    public TapeACallAPIRequest postRecordingLabel(String label, String recordingID, String activationToken) {

        TapeACallAPIRequest request = new TapeACallAPIRequest();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "post_recording_label");
        if (label != null) params.put("label", label);
        if (recordingID != null) params.put("id", recordingID);
        if (activationToken != null) params.put("activation_token", activationToken);

        request.GETRequest(params, generateHeaders(), this.apiProtocol, this.apiURL);

        return request;

    }

    /**
     * Uses the same "id" key as postRecordingLabel; the server is contacted only once connect runs
     * on the returned request.
     */
    public TapeACallAPIRequest deleteRecording (String recordingID, String activationToken) {

        TapeACallAPIRequest request = new TapeACallAPIRequest();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "delete_recording");
        if (recordingID != null) params.put("id", recordingID);
        if (activationToken != null) params.put("activation_token", activationToken);

        request.GETRequest(params, generateHeaders(), this.apiProtocol, this.apiURL);

        return request;
    }
}
