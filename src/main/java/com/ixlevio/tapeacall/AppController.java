/*
 * Is the process-wide Application that screens reach through singleton: it holds the SDK, the
 * translator, account settings, billing state and the last loaded access numbers and recordings
 * count. onCreate sets up the rating overlay and dynamic dialogs, starts the config download and,
 * for an activated app, loads account settings. Results from the SDK and billing are stored in
 * fields before being announced by local broadcast, so receivers read the fields. Account settings
 * for an unpaid account chain into billing setup: connect, then the product ID, then its details.
 * Any deactivation clears settings and billing and restarts the main screen.
 */
package com.ixlevio.tapeacall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.ixlevio.dynamicdialog.DDHandler;
import com.ixlevio.dynamicdialog.DynamicDialog;
import com.ixlevio.sixstars.SixStars;
import com.ixlevio.sixstars.SixStarsEventHandler;
import com.ixlevio.tapeacall.sdk.TapeACallSDK;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's Application: holds the SDK, translations, account settings and billing state shared
 * by the screens, and tells them of asynchronous results by local broadcast.
 */
public class AppController extends Application {
    /**
     * Assigned in onCreate, which Android runs before any activity of the process is created, so
     * screens read it without a null check.
     */
    public static AppController singleton;

    public TapeACallSDK TapeACallSDK;
    public Translator Translator;
    public DynamicDialog dynamicDialog;
    public TapeACallSDK.AccountSettings accountSettings;
    public IABManager billingManager;
    /**
     * Set when billing setup failed, null otherwise.
     */
    public String billingError;
    /**
     * The product's details once loaded, null before.
     */
    public JSONObject iapDetails;
    /**
     * The product ID the server returned in setupBillingManager, null until then.
     */
    public String billingProductID;
    /**
     * The list requestAccessNumbers last loaded, null before.
     */
    public ArrayList<TapeACallSDK.AccessNumber> accessNumbers;
    /**
     * The number of recordings RecordingsActivity last loaded.
     */
    public int recordingsCount;
    /**
     * Held in memory only, so a new process starts with false. AccessNumbersActivity.save sets it
     * to false.
     */
    private boolean onboarding;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so everything started below can already reach this instance through
        // singleton.
        singleton = this;

        TapeACallSDK = new TapeACallSDK(this, Constants.API_PROTOCOL, Constants.API_URL);
        Translator = new Translator(this);
        // The locale string is passed as is, for example "en_US".
        Translator.setLanguage(Locale.getDefault().toString());

        SixStars sixStars = SixStars.getInstance();
        sixStars.initialize(this);
        sixStars.setButtonDrawable(getResources().getDrawable(R.drawable.ratebutton));
        sixStars.setDeleteDrawable(getResources().getDrawable(R.drawable.ratebuttondelete));
        sixStars.setDeleteHighlightDrawable(getResources().getDrawable(R.drawable.ratebuttondeletehighlite));
        sixStars.setEventHandler(new SixStarsEventHandler() {
            // A press of the rate button first asks the user, and only sixStarsDidContinue opens
            // the rating address.
            public void sixStarsDidPress() {
                SixStars.getInstance().prompt(Translator.translate("RATE_TITLE"), Translator.translate("RATE_MESSAGE"),
                        Translator.translate("NO_THANKS"), Translator.translate("RATE"));
            }

            public void sixStarsDidContinue() {
                SixStars.getInstance().openRateURL();
                // Hidden as well, so the next resume does not show the button of a rated version.
                SixStars.getInstance().hideOverlay();
            }

            // Cancelling the prompt or deleting the button needs no action here.
            public void sixStarsDidCancel() {
            }

            public void sixStarsDidDelete() {
            }
        });

        dynamicDialog = new DynamicDialog();
        dynamicDialog.setHandler(new DDHandler() {
            public void onDialogAvailable(String dialogID) {
                // Only the fact that a dialog is ready is broadcast, and the dialog ID is not
                // passed on.
                broadcast(new Intent("dynamic-dialog-available"));
            }

            public void onError(String errorMessage) {
                Log.v("DEBUG", "DynamicDialog: " + errorMessage);
            }
        });

        // Requested once per process start. Errors are only logged and the request is not retried
        // here.
        TapeACallSDK.getConfig(TapeACallSDK.new getConfigHandler() {
            public void onConfigAvailable() {
                broadcast(new Intent("config-downloaded"));
            }

            public void onError(String message, int code) {
                Log.v("DEBUG", "getConfig: " + message);
            }
        });

        // Account settings, and so billing setup, are loaded only for an activated app.
        if (TapeACallSDK.isActivated()) {
            getAccountSettings();
        }
    }

    private void broadcast(Intent intent) {
        // Local broadcasts reach only receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public String getPreference(String key) {
        // A missing key reads as "", never null, so callers compare with "".
        return PreferenceManager.getDefaultSharedPreferences(this).getString(key, "");
    }

    /**
     * A null value removes the key, so getPreference reads "" again.
     */
    public void setPreference(String key, String value) {
        if (value == null) {
            // commit writes before returning, so a getPreference call right after sees the change.
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove(key).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key, value).commit();
        }
    }

    public boolean isOnCall() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing and off-hook both count as being on a call, and only idle does not.
        return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    public boolean isOnboarding() {
        return onboarding;
    }

    public void setIsOnboarding(boolean onboarding) {
        this.onboarding = onboarding;
    }

    /**
     * The SIM's ISO country, else the locale's, in upper case ("US").
     */
    public String country() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm.getSimCountryIso();
        // Without a SIM country the locale's country is used, and that may itself be "", which is
        // returned.
        if (iso == null || iso.length() == 0) {
            iso = Locale.getDefault().getCountry();
        }
        return iso.toUpperCase(Locale.ENGLISH);
    }

    public boolean isPhoneNumberValid(String number) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            // Numbers without "+" are read as national numbers of country(). A parse failure
            // counts as invalid, the same as a number the library rejects.
            return util.isValidNumber(util.parse(number, country()));
        } catch (NumberParseException e) {
            return false;
        }
    }

    public String formatPhoneNumberE164ForCountry(String number, String country) {
        return formatPhoneNumber(number, country, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    public String formatPhoneNumberInternationalForCountry(String number, String country) {
        return formatPhoneNumber(number, country, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    private String formatPhoneNumber(String number, String country, PhoneNumberUtil.PhoneNumberFormat format) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.format(util.parse(number, country), format);
        } catch (NumberParseException e) {
            // A number the library cannot parse is returned unchanged rather than failing.
            return number;
        }
    }

    /**
     * "+" and the country's calling code: "US" gives "+1".
     */
    public String callingCodeForCountry(String country) {
        // An unknown region makes the library return 0, which gives "+0".
        return "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(country);
    }

    /**
     * The region of a whole number, else the region whose calling code begins a number still being
     * typed ("+44" gives "GB"), else "".
     */
    public String countryCodeForPhoneNumber(String number) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            String region = util.getRegionCodeForNumber(util.parse(number, country()));
            // Anything other than a two-letter region, such as null for an unassigned number,
            // falls through to the prefix search.
            if (region != null && region.length() == 2) {
                return region;
            }
        } catch (NumberParseException e) {
            // Too short to parse: the calling code alone is tried below.
        }
        // Calling codes have one to three digits, so prefixes of those lengths are tried in turn
        // and the first known one wins. "+44 20" gives digits "4420": code 4 maps to "ZZ", then
        // code 44 gives "GB". Input with no digits skips the loop and returns "".
        String digits = number.replaceAll("\\D", "");
        for (int length = 1; length <= 3 && length <= digits.length(); length++) {
            String region = util.getRegionCodeForCountryCode(Integer.parseInt(digits.substring(0, length)));
            if (region.length() == 2 && !region.equals("ZZ")) {
                return region;
            }
        }
        return "";
    }

    /**
     * Keeps the list in accessNumbers and tells AccessNumbersActivity by "access-numbers-loaded",
     * or by "access-numbers-error" with the server's message as description.
     */
    public void requestAccessNumbers() {
        TapeACallSDK.getAccessNumbers(TapeACallSDK.new getAccessNumbersHandler() {
            public void onAccessNumbersAvailable(ArrayList<TapeACallSDK.AccessNumber> list) {
                // Stored before the broadcast, so AccessNumbersActivity's receiver finds the new
                // list in the field. Each call sends a fresh request.
                accessNumbers = list;
                broadcast(new Intent("access-numbers-loaded"));
            }

            public void onError(String message, int code) {
                broadcast(new Intent("access-numbers-error").putExtra("description", message));
            }
        });
    }

    public void getAccountSettings() {
        TapeACallSDK.getAccountSettings(TapeACallSDK.new getAccountSettingsHandler() {
            public void onAccountSettingsAvailable(TapeACallSDK.AccountSettings settings) {
                accountSettings = settings;
                // Billing is set up only for unpaid accounts, and only while no manager exists, so
                // repeated settings loads do not create a second one.
                if (!settings.isPaid && billingManager == null) {
                    setupBillingManager();
                }
            }

            public void onDeactivated() {
                // A null activity makes showMainActivity start from the application context.
                deactivate(null);
            }

            public void onError(String message, int code) {
                Log.v("DEBUG", "getAccountSettings: " + message);
            }
        });
    }

    /**
     * Connects to billing, asks the server for the product and billing for its details. The
     * result goes out as "iap-data-loaded" (responseCode 0, price) or "iap-data-error".
     */
    public void setupBillingManager() {
        // Clears the previous failure, then chains three steps: connect, ask the server for the
        // product ID, then ask billing for that product's details.
        billingError = null;
        billingManager = new IABManager(this);
        billingManager.connect(billingManager.new IABManagerConnectionHandler() {
            public void onConnected() {
                TapeACallSDK.getInAppPurchaseProductID(TapeACallSDK.new getInAppPurchaseProductIDHandler() {
                    public void onProductIDAvailable(String productID) {
                        billingProductID = productID;
                        ArrayList<String> skus = new ArrayList<String>();
                        skus.add(productID);
                        billingManager.getSkuDetails(skus, billingManager.new SkuDetailHandler() {
                            public void onLoaded(Bundle skuDetails) {
                                ArrayList<String> details = skuDetails.getStringArrayList("DETAILS_LIST");
                                // A non-zero response code, a missing list or an empty list counts
                                // as failure, and the code goes into the description.
                                if (skuDetails.getInt("RESPONSE_CODE") != 0 || details == null || details.isEmpty()) {
                                    billingFailed("No product details (" + skuDetails.getInt("RESPONSE_CODE") + ")");
                                    return;
                                }
                                try {
                                    // Only one SKU was requested, so the first entry holds its
                                    // details.
                                    iapDetails = new JSONObject(details.get(0));
                                } catch (JSONException e) {
                                    billingFailed(e.getLocalizedMessage());
                                    return;
                                }
                                // The price is the "price" field of those details, or null if the
                                // details lack it.
                                broadcast(new Intent("iap-data-loaded").putExtra("responseCode", 0)
                                        .putExtra("price", getIABDetailString("price")));
                            }

                            public void onError(Exception e) {
                                billingFailed(e.getLocalizedMessage());
                            }
                        });
                    }

                    public void onAlreadyPurchased() {
                        // An earlier purchase is reported without responseCode and leaves
                        // billingError unchanged.
                        broadcast(new Intent("iap-data-error").putExtra("purchased", 1));
                    }

                    public void onDeactivated() {
                        deactivate(null);
                    }

                    public void onError(String message, int code) {
                        billingFailed(message);
                    }
                });
            }
        });
    }

    private void billingFailed(String description) {
        // The failure is kept in billingError for screens that open later, and is also broadcast
        // with responseCode -1 and a translated title.
        billingError = description;
        broadcast(new Intent("iap-data-error").putExtra("responseCode", -1)
                .putExtra("title", Translator.translate("PURCHASE_FAILED")).putExtra("description", description));
    }

    public String getIABDetailString(String key) {
        // Returns null both before the details are loaded and when the key is absent.
        return iapDetails == null ? null : iapDetails.optString(key, null);
    }

    public void downloadDynamicDialog() {
        TapeACallSDK.getDynamicDialog(TapeACallSDK.new getDynamicDialogHandler() {
            public void onDynamicDialogAvailable(String id, String URL, String hash) {
                // The result comes back through the handler set in onCreate, which broadcasts
                // "dynamic-dialog-available".
                dynamicDialog.downloadDialog(URL, DynamicDialog.HttpMethod.GET, id, hash, AppController.this);
            }

            public void onError(String message, int code) {
                Log.v("DEBUG", "getDynamicDialog: " + message);
            }
        });
    }

    public boolean shouldDisplaySixStars() {
        // With a setting of 3, three loaded recordings are enough, unless the current version has
        // already been rated. recordingsCount holds the size of the first page RecordingsActivity
        // loaded.
        return recordingsCount >= TapeACallSDK.settingRatingPromptRecordings && !SixStars.getInstance().hasRatedCurrentVersion();
    }

    public void launchUpgrade(Activity activity) {
        activity.startActivity(new Intent(activity, UpgradeActivity.class));
    }

    public void launchTutorial(Context context) {
        context.startActivity(new Intent(context, TutorialActivity.class));
    }

    public void openBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void showFAQ(Context context) {
        openBrowser(context, Constants.URL_FAQ);
    }

    public void showPrivacyPolicy(Context context) {
        openBrowser(context, Constants.URL_PRIVACY_POLICY);
    }

    /**
     * Not shown yet: callers add a dismiss listener and show it.
     */
    public AlertDialog createErrorAlert(Activity activity, String title, String description) {
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(description)
                .setNegativeButton(Translator.translate("DISMISS"), null).create();
    }

    /**
     * After a validated purchase the account counts as paid at once, also in the SDK's cached
     * settings, which are the same object.
     */
    public void upgradeRestart(Activity activity) {
        if (accountSettings != null) {
            accountSettings.isPaid = true;
        }
        // CLEAR_TOP with SINGLE_TOP keeps an existing main screen, which receives the intent in
        // onNewIntent instead of being created again.
        showMainActivity(activity, Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * After the server's deactivation the SDK has dropped the token. The main screen starts anew
     * (CLEAR_TOP without SINGLE_TOP), so its onCreate finds the app not activated and its onResume
     * starts activation again; billing is set up again by the next activation of an unpaid
     * account. May run on a request's worker thread.
     */
    public void deactivate(Activity activity) {
        accountSettings = null;
        if (billingManager != null) {
            billingManager.shutdown();
            // Nulling the field lets the billingManager == null check in getAccountSettings build
            // a new manager later.
            billingManager = null;
        }
        showMainActivity(activity, 0);
    }

    private void showMainActivity(Activity activity, int flags) {
        // Without an activity the application context is used, and starting an activity from it
        // requires FLAG_ACTIVITY_NEW_TASK.
        Context context = activity != null ? activity : this;
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | flags);
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
