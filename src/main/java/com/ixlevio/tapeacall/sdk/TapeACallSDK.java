/*
 * Wraps a remote account and recordings service behind callback methods: each public call builds a
 * request through the TapeACallAPI field, connects it, and turns the JSON reply or numbered error
 * into one call on a caller-supplied abstract handler. Activation state is a token stored in
 * private SharedPreferences under "activation_token". postActivationCode writes it, deactivate
 * clears it, and each account-bound request sends it. Every token-bearing call that gets error 106
 * deactivates the SDK before calling the handler's onDeactivated. Account settings parsed from
 * activation and settings replies are cached in memory for accountSettingsCacheMinutes, and
 * getConfig copies server configuration into the public setting fields.
 */
package com.ixlevio.tapeacall.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TapeACallSDK
{
	/**
	 * Builds every request object. It is created once in the constructor from the same context,
	 * protocol and URL. The field shares its class's name, and where the name could mean either,
	 * Java resolves it to the field.
	 */
	protected TapeACallAPI TapeACallAPI;
	protected Context context;
	protected String apiProtocol;
	protected String apiURL;
	/**
	 * Last parsed account settings. It is null until a reply with a settings object arrives, and
	 * null again after deactivate. processAccountSettings replaces it with a new instance each
	 * time.
	 */
	protected AccountSettings accountSettings;
	/**
	 * Cache lifetime in minutes, added to the parse time to give AccountSettings.expires.
	 */
	protected int accountSettingsCacheMinutes = 5;
	
	// Classes
	
	public abstract class requestActivationCodeHandler
	{
		/**
		 * The handlers are non-static inner classes, so callers must create them through an SDK
		 * instance, as in sdk.new requestActivationCodeHandler() { ... }. codeLength comes from
		 * the reply's code_length and is 0 when that key is absent.
		 */
		public abstract void onCodeSentViaUnknown(int codeLength);
		public abstract void onCodeSentViaPhone(int codeLength);
		public abstract void onCodeSentViaSMS(int codeLength);
		public abstract void onInvalidPhoneNumber();
		/**
		 * Receives a code the server returned directly in the reply, in place of one sent by phone
		 * or SMS.
		 */
		public abstract void onBypassWithActivationCode(String activationCode);
		public abstract void onError(String message, int code);
	}
	
	public abstract class postActivationCodeHandler
	{
		/**
		 * Called only after the token has been stored and any settings in the reply have been
		 * cached.
		 */
		public abstract void onActivated();
		public abstract void onInvalidActivationCode();
		public abstract void onActivationAttemptsExceeded();
		public abstract void onError(String message, int code);
	}
	
	public abstract class postInAppPurchaseHandler
	{
		public abstract void onApproved(String productID, String orderID);
		public abstract void onDeclined(String message);
		public abstract void onDeactivated();
		public abstract void onError(String message, int code);
	}
	
	public abstract class getConfigHandler
	{
		public abstract void onConfigAvailable();
		public abstract void onError(String message, int code);		
	}
	
	public abstract class getDynamicDialogHandler
	{
		public abstract void onDynamicDialogAvailable(String id, String URL, String hash);
		public abstract void onError(String message, int code);		
	}
	
	public abstract class getAccessNumbersHandler
	{
		public abstract void onAccessNumbersAvailable(ArrayList<AccessNumber> accessNumbers);
		public abstract void onError(String message, int code);		
	}
	
	public abstract class getRecordingsHandler
	{
		/**
		 * page and pageCount come from getRecordings, which always passes 1 and 1.
		 */
		public abstract void onRecordingsAvailable(ArrayList<Recording> recordings, int page, int pageCount);
		public abstract void onDeactivated();
		public abstract void onError(String message, int code);		
	}
	
	public abstract class labelRecordingHandler
	{
		public abstract void onLabeled(String ID, String label);
		public abstract void onDeactivated();
		public abstract void onError(String message, int code);		
	}
	
	public abstract class deleteRecordingHandler
	{
		public abstract void onDeleted(String ID);
		public abstract void onDeactivated();
		public abstract void onError(String message, int code);		
	}
	
	public abstract class getAccountSettingsHandler
	{
		public abstract void onAccountSettingsAvailable(AccountSettings accountSettings);
		public abstract void onDeactivated();
		public abstract void onError(String message, int code);		
	}
	
	public abstract class getInAppPurchaseProductIDHandler
	{
		public abstract void onProductIDAvailable(String productID);
		public abstract void onAlreadyPurchased();
		public abstract void onDeactivated();
		public abstract void onError(String message, int code);		
	}
	
	/**
	 * Filled only by processAccountSettings. expires is the time after which getAccountSettings
	 * stops serving this instance from the cache.
	 */
	public class AccountSettings
	{
		public String phoneNumber = "";
		public boolean isPaid;
		public boolean beepTones;
		public boolean displayBeepTones;
		public String GCMRegistrationID;
		public Date expires;
		
		public AccountSettings()
		{
		}
	}
	
	/**
	 * Entries from the access_numbers array that are not JSON objects never become instances.
	 * Absent string keys leave the "" defaults, and absent flags leave false.
	 */
	public class AccessNumber
	{
		public String title = "";
		public String description = "";
		public String country = "";
		public String did = "";
		public boolean requireEdit = false;
		public boolean autoSelect = false;
		
		public AccessNumber()
		{
		}
	}
	
	// Public Variables
	public String settingBannerIdentifier;
	/**
	 * These fields keep the defaults shown until a getConfig succeeds, which overwrites all five.
	 * A missing key yields "" for strings, false for the flag and 0 for the count, so a reply
	 * without rating_prompt_recordings turns 100 into 0.
	 */
	public String settingBannerImageURL;
	public String settingBannerClickURL;
	public boolean settingDisplayDemoMode = false;
	public int settingRatingPromptRecordings = 100;
	
	// Public Methods
	public TapeACallSDK(Context context, String apiProtocol, String apiURL)
	{
		// No request is sent here. The context is kept for SharedPreferences access and is also
		// handed to the API object.
		this.context = context;
		this.apiProtocol = apiProtocol;
		this.apiURL = apiURL;
		TapeACallAPI = new TapeACallAPI(context, apiProtocol, apiURL);
	}
	
	private String getSetting(String key)
	{
		String ret;
		// Reads and setSetting share one preferences file named "TapeACallSDK", so both must keep
		// using the same name and key.
		SharedPreferences settings = context.getSharedPreferences("TapeACallSDK", Context.MODE_PRIVATE);
		ret = settings.getString(key, "");
		// Returns "" for an absent key, which lets isActivated test the length without a null
		// check.
		if (ret == null) {ret = "";}
		return ret;
	}
	
	private void setSetting(String key, String value)
	{
		SharedPreferences settings = context.getSharedPreferences("TapeACallSDK", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();
		// A null value is stored as "", which isActivated treats the same as not activated.
		if (value == null) {value = "";}
		prefEditor.putString(key, value);
		// commit persists the change synchronously before returning.
		prefEditor.commit();
	}
	
	private void activate(String activationToken)
	{
		// Stores the token that activationToken() later sends with account-bound requests.
		setSetting("activation_token", activationToken);
	}
	
	/**
	 * Rebuilds the cache from a settings object. Flags are true only when the value reads as the
	 * string "1": "warning_tone": 1 or "1" gives true, while "0", true or an absent key gives
	 * false.
	 */
	private void processAccountSettings(JSONObject JSON)
	{
		// Allocate
		accountSettings = new AccountSettings();
		
		// Process
		if (JSON.optString("phone_number") == null)
		{accountSettings.phoneNumber = "";}
		else
		{accountSettings.phoneNumber = JSON.optString("phone_number");}
		accountSettings.GCMRegistrationID = JSON.optString("gcm_registration_id");
		accountSettings.beepTones = JSON.optString("warning_tone", "0").equals("1");
		accountSettings.displayBeepTones = JSON.optString("display_warning_tone", "0").equals("1");
		accountSettings.isPaid = JSON.optString("paid_lite", "0").equals("1");
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// Example: settings parsed at minute 0 with the default of 5 expire at minute 5 of the
		// same clock.
		cal.add(Calendar.MINUTE, accountSettingsCacheMinutes);
		accountSettings.expires = cal.getTime();
	}
	
	/**
	 * Clearing the cache as well as the token makes the next getAccountSettings go to the server
	 * instead of returning the old account's data.
	 */
	public void deactivate()
	{
		setSetting("activation_token", "");
		accountSettings = null;
	}
	
	public boolean isActivated()
	{
		String activationToken = getSetting("activation_token");
		
		// Any non-empty stored token counts as activated. The server is not consulted.
		return (activationToken.length() > 0);
	}
	
	private String activationToken()
	{
		return getSetting("activation_token");
	}
	
	/**
	 * Needs no token. The reply decides which single handler method fires.
	 */
	public void requestActivationCode(String phoneNumber, String phoneNumberCountry, final requestActivationCodeHandler handler)
	{
		// Prepare Request
		TapeACallAPIRequest APIRequest = TapeACallAPI.getActivationCode(phoneNumber, phoneNumberCountry);
		
		// Go
		APIRequest.connect(new TapeACallAPIRequestHandler()
		{
		    @Override
		    public void onError(TapeACallAPIError error, int responseCode)
		    {
		    	// Error 101 is reported as an invalid phone number. Every other error passes
		    	// through with its message and code.
		    	if (error.getCode() == 101)
		    	{
		    		handler.onInvalidPhoneNumber();
		    	}
		    	else
		    	{
		    		handler.onError(error.getMessage(), error.getCode());
		    	}
		    }
		    
		    @Override
		    public void onLoaded(JSONObject JSON, int responseCode)
		    {
		    	String activationCode;
		    	int codeLength;
		    	int responseType;
		    	
		    	// The status is compared ignoring case, so "PASS" is accepted. A missing or
		    	// different status yields onError with code -1.
		    	if (JSON.optString("status").equalsIgnoreCase("pass"))
				{			
		    		activationCode = JSON.optString("activation_code");
		    		// A non-empty activation_code skips the sent-code callbacks entirely.
		    		if (activationCode.length() > 0)
		    		{
		    			handler.onBypassWithActivationCode(activationCode);
		    		}
		    		else
		    		{
		    			codeLength = JSON.optInt("code_length");
		    			responseType = JSON.optInt("response_code");
						// response_code 200 means phone and 201 means SMS. Any other value,
						// including 0 when the key is absent, maps to onCodeSentViaUnknown.
						if (responseType == 200)
						{
							handler.onCodeSentViaPhone(codeLength);
						}
						else if (responseType == 201)
						{
							handler.onCodeSentViaSMS(codeLength);
						}
						else
						{
							handler.onCodeSentViaUnknown(codeLength);
						}
		    		}
				}
		    	else
		    	{
		    		handler.onError("The server did not indicate that the activation code was sent.", -1);
		    	}
		    }
		});
	}
	
	public void postActivationCode(String activationCode, String phoneNumber, String phoneNumberCountry, final postActivationCodeHandler handler)
	{
		// Prepare Request
		TapeACallAPIRequest APIRequest = TapeACallAPI.postActivationCode(activationCode, phoneNumber, phoneNumberCountry);
		
		// Go
		final TapeACallSDK pointer = this;
		
		APIRequest.connect(new TapeACallAPIRequestHandler()
		{
		    @Override
		    public void onError(TapeACallAPIError error, int responseCode)
		    {
		    	// 104 means a wrong code and 105 means too many attempts. Every other error passes
		    	// through unchanged.
		    	if (error.getCode() == 104)
		    	{
		    		handler.onInvalidActivationCode();
		    	}
		    	else if (error.getCode() == 105)
		    	{
		    		handler.onActivationAttemptsExceeded();
		    	}
		    	else
		    	{
		    		handler.onError(error.getMessage(), error.getCode());
		    	}
		    }
		    
		    @Override
		    public void onLoaded(JSONObject JSON, int responseCode)
		    {
		    	String activationToken;
		    	JSONObject accountSettings;
		    	boolean success;
		    	
		    	success = true;
		    	
		    	// Order matters: the token is stored first, then settings are parsed, then
		    	// onActivated fires. If the reply has no settings object, any earlier cache stays
		    	// in place.
		    	if (JSON.optString("status").equalsIgnoreCase("pass"))
				{			
		    		activationToken = JSON.optString("token");
		    		// Without a non-empty token, nothing is stored and onActivated is not called.
		    		if (activationToken.length() > 0)
		    		{
		    			pointer.activate(activationToken);
		    			
		    			// Process Account Settings
		    			accountSettings = JSON.optJSONObject("settings");
		    			if (accountSettings != null)
		    			{
		    				pointer.processAccountSettings(accountSettings); 
		    			}
		    		}
		    		else
		    		{
		    			handler.onError("The server did not return an activation token.", -1);
		    			success = false;
		    		}
				}
		    	else
		    	{
		    		handler.onError("The server did not indicate that the activation code was accepted.", -1);
	    			success = false;
		    	}
		    	
		    	// success is cleared on each error branch, so the handler gets exactly one of
		    	// onError or onActivated.
		    	if (success)
		    	{
		    		handler.onActivated();
		    	}
		    }
		});
	}
	
	/**
	 * Sends the stored token with the purchase data and signature. When not activated, that token
	 * is "".
	 */
	public void postInAppPurchase(String purchaseData, String dataSignature, final postInAppPurchaseHandler handler)
	{
		// Prepare Request
		TapeACallAPIRequest APIRequest = TapeACallAPI.postGooglePlayInAppPurchase(purchaseData, dataSignature, this.activationToken());
		
		// Go
		final TapeACallSDK pointer = this;
		
		APIRequest.connect(new TapeACallAPIRequestHandler()
		{
		    @Override
		    public void onError(TapeACallAPIError error, int responseCode)
		    {
		    	// 106 clears activation first so the handler sees isActivated() as false. 109 is a
		    	// decline, with the server's message passed on.
		    	if (error.getCode() == 106)
		    	{
		    		pointer.deactivate();
		    		handler.onDeactivated();
		    	}
		    	else if (error.getCode() == 109)
		    	{
		    		handler.onDeclined(error.getMessage());
		    	}
		    	else
		    	{
		    		handler.onError(error.getMessage(), error.getCode());
		    	}
		    }
		    
		    @Override
		    public void onLoaded(JSONObject JSON, int responseCode)
		    {
		    	String productID;
		    	String orderID;
		    	if (JSON.optString("status").equalsIgnoreCase("pass"))
				{			
		    		productID = JSON.optString("product_id");
		    		orderID = JSON.optString("order_id");
		    		// Ensures onApproved never receives null for either ID.
		    		if (productID == null) {productID = "";}
		    		if (orderID == null) {orderID = "";}
		    		handler.onApproved(productID, orderID);
				}
		    	else
		    	{
		    		handler.onError("The server did not indicate that the purchase was approved.", -1);
		    	}
		    }
		});
	}
	
	public void getConfig(final getConfigHandler handler)
	{
		// Prepare Request
		TapeACallAPIRequest request = TapeACallAPI.getConfig();
		
		// Inside the anonymous handler, this refers to the handler object, so the SDK is reached
		// through this final local.
		final TapeACallSDK pointer = this;
		
		
		request.connect(new TapeACallAPIRequestHandler()
		{
			@Override
		    public void onError(TapeACallAPIError error, int responseCode)
		    {
		    	handler.onError(error.getMessage(), error.getCode());
		    }
		    
		    @Override
		    public void onLoaded(JSONObject JSON, int responseCode)
		    {
		    	JSONObject settings = JSON.optJSONObject("settings");
		    	
		    	// A missing or empty settings object is an error, and in that case none of the
		    	// setting fields are touched.
		    	if (settings == null || settings.length() == 0)
		    	{
		    		handler.onError("No settings were returned.  Please try again later. (1)", -1);
		    		return;
		    	}
		    	
		    	// Fields are assigned before onConfigAvailable, so the handler can read them
		    	// straight from the SDK.
		    	pointer.settingBannerClickURL = settings.optString("banner_click_url");
		    	pointer.settingBannerIdentifier = settings.optString("banner_identifier");
		    	pointer.settingBannerImageURL = settings.optString("banner_image_url");
		    	pointer.settingDisplayDemoMode = settings.optBoolean("display_demo_mode");
		    	pointer.settingRatingPromptRecordings = settings.optInt("rating_prompt_recordings");
		    	
		    	handler.onConfigAvailable();
		    }
		});
	}
	
	/**
	 * Needs no token. All three values must be non-empty, and they are checked in order.
	 */
	public void getDynamicDialog(final getDynamicDialogHandler handler)
	{
		// Prepare Request
		TapeACallAPIRequest APIRequest = TapeACallAPI.getDynamicDialog();
		
		APIRequest.connect(new TapeACallAPIRequestHandler()
		{
		    @Override
		    public void onError(TapeACallAPIError error, int responseCode)
		    {
		    	handler.onError(error.getMessage(), error.getCode());
		    }
		    
		    @Override
		    public void onLoaded(JSONObject JSON, int responseCode)
		    {
		    	String id;
		    	String url;
		    	String hash;
		    	
		    	id = JSON.optString("id");
		    	url = JSON.optString("url");
		    	hash = JSON.optString("hash");
		    	
		    	// The error code shows which value was missing: -1 for id, -2 for url, -3 for
		    	// hash. Only the first missing one is reported.
		    	if (id == null || id.length() == 0)
		    	{
		    		handler.onError("Failed to request Dynamic Dialog: Server did not return an 'id' value", -1);
		    		return;
		    	}
		    	if (url == null || url.length() == 0)
		    	{
		    		handler.onError("Failed to request Dynamic Dialog: Server did not return a 'url' value", -2);
		    		return;
		    	}
		    	if (hash == null || hash.length() == 0)
		    	{
		    		handler.onError("Failed to request Dynamic Dialog: Server did not return a 'hash' value", -3);
		    		return;
		    	}
		    	
		    	handler.onDynamicDialogAvailable(id, url, hash);
		    }
		});
	}
	
	/**
	 * Needs no token. The result contains only the object entries of access_numbers, in array
	 * order.
	 */
	public void getAccessNumbers(final getAccessNumbersHandler handler)
	{
		// Prepare Request
		TapeACallAPIRequest APIRequest = TapeACallAPI.getAccessNumbers();
		
		// Go
		APIRequest.connect(new TapeACallAPIRequestHandler()
		{
		    @Override
		    public void onError(TapeACallAPIError error, int responseCode)
		    {
		    	handler.onError(error.getMessage(), error.getCode());
		    }
		    
		    @Override
		    public void onLoaded(JSONObject JSON, int responseCode)
		    {
		    	JSONArray arrAccessNumbers;
		    	ArrayList<AccessNumber> listAccessNumbers;
		    	JSONObject objAccessNumber;
		    	
		    	arrAccessNumbers = JSON.optJSONArray("access_numbers");
		    	if (arrAccessNumbers != null && arrAccessNumbers.length() != 0)
		    	{
		    		listAccessNumbers = new ArrayList<AccessNumber>();
		    		for (int x = 0; x < arrAccessNumbers.length(); x++)
		    		{
		    			objAccessNumber = arrAccessNumbers.optJSONObject(x);
		    			AccessNumber accessNumber = new AccessNumber();
		    			// Non-object entries are skipped silently rather than failing the whole
		    			// list.
		    			if (objAccessNumber != null && objAccessNumber.optString("did") != null)
		    			{
		    				accessNumber.did = objAccessNumber.optString("did"); 
		    				if(objAccessNumber.optString("title") != null)
		    				{
		    					accessNumber.title = objAccessNumber.optString("title");
		    				}
		    				if(objAccessNumber.optString("description") != null)
		    				{
		    					accessNumber.description = objAccessNumber.optString("description");
		    				}
		    				if(objAccessNumber.optString("country") != null)
		    				{
		    					accessNumber.country = objAccessNumber.optString("country");
		    				}
		    				accessNumber.requireEdit = objAccessNumber.optBoolean("require_edit");
		    				accessNumber.autoSelect = objAccessNumber.optBoolean("auto_select");
		    				listAccessNumbers.add(accessNumber);
		    			}
		    		}
		    		// Suffix (2) means the array had entries but none were usable. Suffix (1),
		    		// below, means the array was missing or empty.
		    		if (listAccessNumbers.size() == 0)
		    		{
		    			handler.onError("No access numbers were returned.  Please try again later. (2)", -1);
		    			return;
		    		}

		    		handler.onAccessNumbersAvailable(listAccessNumbers);
		    	}
		    	else
		    	{
		    		handler.onError("No access numbers were returned.  Please try again later. (1)", -1);
		    		return;
		    	}
		    }
		});
	}
	
	/**
	 * The requested page is sent with the request. The token is needed, and error 106 deactivates.
	 */
	public void getRecordings(int page, final getRecordingsHandler handler)
	{
		// Prepare Request
		TapeACallAPIRequest APIRequest = TapeACallAPI.getRecordings(page, activationToken());
		
		// Go
		final TapeACallSDK pointer = this;
		
		APIRequest.connect(new TapeACallAPIRequestHandler()
		{
		    @Override
		    public void onError(TapeACallAPIError error, int responseCode)
		    {
		    	if (error.getCode() == 106)
		    	{
		    		pointer.deactivate();
		    		handler.onDeactivated();
		    	}
		    	else
		    	{
		    		handler.onError(error.getMessage(), error.getCode());
		    	}
		    }
		    
		    @Override
		    public void onLoaded(JSONObject JSON, int responseCode)
		    {
		    	JSONArray arrRecordings;
		    	ArrayList<Recording> listRecordings;
		    	JSONObject objRecording;
		    	
		    	arrRecordings = JSON.optJSONArray("recordings");
		    	// An empty recordings array is still a success and yields an empty list. Only a
		    	// missing array is an error.
		    	if (arrRecordings != null)
		    	{
		    		listRecordings = new ArrayList<Recording>();
		    		for (int x = 0; x < arrRecordings.length(); x++)
		    		{
		    			objRecording = arrRecordings.optJSONObject(x);
		    			Recording recording = new Recording();
		    			// Entries that are not objects or have an empty url are dropped, so the
		    			// list can be shorter than the array.
		    			if (objRecording != null && objRecording.optString("url") != null && objRecording.optString("url").length() != 0)
		    			{
		    				recording.URL = objRecording.optString("url"); 
		    				if(objRecording.optString("id") != null)
		    				{
		    					recording.id = objRecording.optString("id");
		    				}
		    				if(objRecording.optString("share_url") != null)
		    				{
		    					recording.shareURL = objRecording.optString("share_url");
		    				}
		    				if(objRecording.optString("label") != null)
		    				{
		    					recording.label = objRecording.optString("label");
		    				}
		    				recording.isPreview = objRecording.optBoolean("is_preview");
		    				recording.duration = objRecording.optInt("duration");
		    				// created is read as an int, so a missing or non-numeric value becomes
		    				// 0.
		    				recording.created = objRecording.optInt("created");
		    				listRecordings.add(recording);
		    			}
		    		}
		    		
		    		// Page and page count are reported as 1 and 1 whatever page was requested.
		    		handler.onRecordingsAvailable(listRecordings, 1, 1);
		    	}
		    	else
		    	{
		    		handler.onError("Recordings are unavailable.  Please try again later. (1)", -1);
		    		return;
		    	}
		    }
		});
	}
	
	/**
	 * Sends the new label for one recording ID along with the stored token.
	 */
	public void labelRecording(String recordingLabel, String recordingID, final labelRecordingHandler handler)
	{
		// Prepare Request
		TapeACallAPIRequest APIRequest = TapeACallAPI.postRecordingLabel(recordingLabel, recordingID, activationToken());
		
		// Go
		final TapeACallSDK pointer = this;
		
		APIRequest.connect(new TapeACallAPIRequestHandler()
		{
		    @Override
		    public void onError(TapeACallAPIError error, int responseCode)
		    {
		    	if (error.getCode() == 106)
		    	{
		    		pointer.deactivate();
		    		handler.onDeactivated();
		    	}
		    	else
		    	{
		    		handler.onError(error.getMessage(), error.getCode());
		    	}
		    }
		    
		    @Override
		    public void onLoaded(JSONObject JSON, int responseCode)
		    {
		    	String recordingID;
		    	String recordingLabel;
		    	
		    	// These locals shadow the method parameters, so the handler gets the id and label
		    	// from the reply, not the values sent.
		    	recordingLabel = JSON.optString("label");
		    	recordingID = JSON.optString("id");
		    	// A reply without an id counts as failure even when the request itself succeeded.
		    	if (recordingID == null || recordingID.length() == 0)
		    	{
		    		handler.onError("The server did not indicate the label was saved. (1)", -1);
		    		return;
		    	}
		    	
		    	handler.onLabeled(recordingID, recordingLabel);
		    }
		});
	}

	
	/**
	 * Sends the recording ID with the stored token. Success is signalled by the server echoing an
	 * id.
	 */
	public void deleteRecording(String recordingID, final deleteRecordingHandler handler)
	{
		// Prepare Request
		TapeACallAPIRequest APIRequest = TapeACallAPI.deleteRecording(recordingID, activationToken());
		
		// Go
		final TapeACallSDK pointer = this;
		
		APIRequest.connect(new TapeACallAPIRequestHandler()
		{
		    @Override
		    public void onError(TapeACallAPIError error, int responseCode)
		    {
		    	if (error.getCode() == 106)
		    	{
		    		pointer.deactivate();
		    		handler.onDeactivated();
		    	}
		    	else
		    	{
		    		handler.onError(error.getMessage(), error.getCode());
		    	}
		    }
		    
		    @Override
		    public void onLoaded(JSONObject JSON, int responseCode)
		    {
		    	String recordingID;
		    	
		    	recordingID = JSON.optString("id");
		    	if (recordingID == null || recordingID.length() == 0)
		    	{
		    		handler.onError("The server did not indicate the recording was deleted. (1)", -1);
		    		return;
		    	}
		    	
		    	handler.onDeleted(recordingID);
		    }
		});
	}
	
	/**
	 * Serves the cache while it is fresh, and otherwise fetches from the server and refreshes the
	 * cache.
	 */
	public void getAccountSettings(final getAccountSettingsHandler handler)
	{
	
		// Try to return cached data
		if (accountSettings != null)
		{
			Date now = new Date();
			// A negative difference means expires is still ahead. Settings parsed at minute 0 are
			// returned from memory until minute 5, after which a request goes out.
			if (now.getTime() - accountSettings.expires.getTime() < 0)
			{
				handler.onAccountSettingsAvailable(accountSettings);
				return;
			}
		}
		
		// Prepare Request
		TapeACallAPIRequest APIRequest = TapeACallAPI.getAccountSettings(activationToken());
		
		// Go
		final TapeACallSDK pointer = this;
		
		APIRequest.connect(new TapeACallAPIRequestHandler()
		{
		    @Override
		    public void onError(TapeACallAPIError error, int responseCode)
		    {
		    	if (error.getCode() == 106)
		    	{
		    		pointer.deactivate();
		    		handler.onDeactivated();
		    	}
		    	else
		    	{
		    		handler.onError(error.getMessage(), error.getCode());
		    	}
		    }
		    
		    @Override
		    public void onLoaded(JSONObject JSON, int responseCode)
		    {
		    	JSONObject settings;
		    	
		    	settings = JSON.optJSONObject("settings");
		    	if (settings == null)
		    	{
		    		handler.onError("The server did not return the account settings (1).", -1);
		    	}
		    	else
		    	{
		    		// Parsing resets the expiry, so a fresh reply restarts the five-minute window.
		    		pointer.processAccountSettings(settings);
		    		handler.onAccountSettingsAvailable(pointer.accountSettings); 
		    	}
		    }
		});
	}
	
	public void setAccountSettingGCMRegistrationID(String registrationID, final getAccountSettingsHandler handler)
	{
		// Prepare Account Settings
		HashMap<String, String> settings = new HashMap<String, String>();
		// A null ID sends an empty settings map rather than a null entry.
		if (registrationID != null)
		{
			settings.put("gcm_registration_id", registrationID);
		}
				
		// Prepare Request
		TapeACallAPIRequest APIRequest = TapeACallAPI.postAccountSettings(settings, activationToken());
		
		// Go
		final TapeACallSDK pointer = this;
		
		APIRequest.connect(new TapeACallAPIRequestHandler()
		{
		    @Override
		    public void onError(TapeACallAPIError error, int responseCode)
		    {
		    	if (error.getCode() == 106)
		    	{
		    		pointer.deactivate();
		    		handler.onDeactivated();
		    	}
		    	else
		    	{
		    		handler.onError(error.getMessage(), error.getCode());
		    	}
		    }
		    
		    @Override
		    public void onLoaded(JSONObject JSON, int responseCode)
		    {
		    	JSONObject settings;
		    	
		    	settings = JSON.optJSONObject("settings");
		    	if (settings == null)
		    	{
		    		handler.onError("The server did not return the account settings (1).", -1);
		    	}
		    	else
		    	{
		    		// The reply's settings replace the cache, so later getAccountSettings calls
		    		// see the saved ID without another request.
		    		pointer.processAccountSettings(settings);
		    		handler.onAccountSettingsAvailable(pointer.accountSettings); 
		    	}
		    }
		});
	}
	
	public void setAccountSettingBeepTones(boolean beepTones, final getAccountSettingsHandler handler)
	{
		// Prepare Account Settings
		HashMap<String, String> settings = new HashMap<String, String>();
				
		// Encoded as "1" or "0", the same form processAccountSettings reads back from
		// warning_tone.
		settings.put("warning_tone", beepTones ? "1" : "0");
				
		// Prepare Request
		TapeACallAPIRequest APIRequest = TapeACallAPI.postAccountSettings(settings, activationToken());
		
		// Go
		final TapeACallSDK pointer = this;
		
		APIRequest.connect(new TapeACallAPIRequestHandler()
		{
		    @Override
		    public void onError(TapeACallAPIError error, int responseCode)
		    {
		    	if (error.getCode() == 106)
		    	{
		    		pointer.deactivate();
		    		handler.onDeactivated();
		    	}
		    	else
		    	{
		    		handler.onError(error.getMessage(), error.getCode());
		    	}
		    }
		    
		    @Override
		    public void onLoaded(JSONObject JSON, int responseCode)
		    {
		    	JSONObject settings;
		    	
		    	settings = JSON.optJSONObject("settings");
		    	if (settings == null)
		    	{
		    		handler.onError("The server did not return the account settings (1).", -1);
		    	}
		    	else
		    	{
		    		// The cache is updated from the server's reply, not from the value sent, so it
		    		// reflects what the server stored.
		    		pointer.processAccountSettings(settings);
		    		handler.onAccountSettingsAvailable(pointer.accountSettings); 
		    	}
		    }
		});
	}
	
	/**
	 * Asks which product to offer. The token is needed.
	 */
	public void getInAppPurchaseProductID(final getInAppPurchaseProductIDHandler handler)
	{
		// Prepare Request
		TapeACallAPIRequest APIRequest = TapeACallAPI.getInAppPurchaseProductID(activationToken());
		
		// Go
		final TapeACallSDK pointer = this;
		
		APIRequest.connect(new TapeACallAPIRequestHandler()
		{
		    @Override
		    public void onError(TapeACallAPIError error, int responseCode)
		    {
		    	// 106 deactivates and 107 reports an existing purchase. Other errors pass through
		    	// unchanged.
		    	if (error.getCode() == 106)
		    	{
		    		pointer.deactivate();
		    		handler.onDeactivated();
		    	}
		    	else if (error.getCode() == 107)
		    	{
		    		handler.onAlreadyPurchased();
		    	}
		    	else
		    	{
		    		handler.onError(error.getMessage(), error.getCode());
		    	}
		    }
		    
		    @Override
		    public void onLoaded(JSONObject JSON, int responseCode)
		    {
		    	String productID;
		    	
		    	// An absent or empty product_id is reported as an error rather than offered to the
		    	// caller.
		    	productID = JSON.optString("product_id", "");
		    	if (productID.length() == 0)
		    	{
		    		handler.onError("The server did not return the Product ID.", -1);
		    	}
		    	else
		    	{
		    		handler.onProductIDAvailable(productID);
		    	}
		    }
		});
	}
}
