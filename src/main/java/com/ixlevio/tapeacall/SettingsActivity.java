/*
 * Builds the settings screen from translated labels and the account settings cached on the app
 * controller, and refreshes those settings from the SDK when the app is activated. setupInterface
 * turns the cached settings into cell and toggle visibility. It runs once from onCreate and again
 * after each fetch completes. Changing the beep-tones toggle posts the new value through the SDK
 * and shows a spinner until the reply arrives. SDK callbacks reach views only through
 * runOnUiThread. The remaining handlers are tap targets that open other screens, dialogs, browser
 * links or an email draft.
 */
package com.ixlevio.tapeacall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixlevio.tapeacall.sdk.TapeACallSDK;
import com.ixlevio.tapeacall.view.CellButton;

public class SettingsActivity extends Activity {
    /**
     * Rows of the settings list; each one exposes titleView and detailView, which are filled in
     * onCreate and onResume.
     */
    private CellButton beepTonesCell, accessCodeCell, recordingLawsCell, tellFriendCell, supportCell, upgradeCell;
    /**
     * The app's default preferences, from which onResume and the support email read the saved
     * access number.
     */
    private SharedPreferences sharedPref;
    /**
     * Beep-tones switch and its spinner occupy the same spot; exactly one of them is visible at a
     * time.
     */
    private ToggleButton beepTonesToggle;
    private ProgressBar beepTonesProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);

        TextView titleView = findViewById(R.id.title_text);
        titleView.setText(AppController.singleton.Translator.translate("ANDROID_SETTINGS_TITLE"));
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        beepTonesToggle = findViewById(R.id.beep_tones_toggle);
        beepTonesProgress = findViewById(R.id.beep_tones_progress);
        // Without cached settings the spinner stays until getAccountSettings fills them in and
        // setupInterface swaps the toggle back in.
        if (AppController.singleton.accountSettings != null) {
            beepTonesToggle.setChecked(AppController.singleton.accountSettings.beepTones);
            beepTonesProgress.setVisibility(View.GONE);
        } else {
            beepTonesProgress.setVisibility(View.VISIBLE);
            beepTonesToggle.setVisibility(View.GONE);
        }

        beepTonesToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // A change back to the account's setting, as the revert after an error, is not posted.
                if (AppController.singleton.accountSettings != null && isChecked == AppController.singleton.accountSettings.beepTones) {
                    return;
                }

                // While a change is in flight the toggle is hidden, so it cannot be flipped again
                // before the reply.
                beepTonesToggle.setVisibility(View.GONE);
                beepTonesProgress.setVisibility(View.VISIBLE);
                AppController.singleton.TapeACallSDK.setAccountSettingBeepTones(isChecked, AppController.singleton.TapeACallSDK.new getAccountSettingsHandler() {
                    @Override
                    public void onDeactivated() {
                        // The activity is passed so the deactivation can act on this screen.
                        AppController.singleton.deactivate(SettingsActivity.this);
                    }

                    @Override
                    public void onError(String error, int errorNumber) {
                        SettingsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                beepTonesToggle.setVisibility(View.VISIBLE);
                                beepTonesProgress.setVisibility(View.GONE);
                                // Flipping the toggle back restores what the user saw before; the
                                // guard above keeps that revert from posting again.
                                beepTonesToggle.setChecked(!isChecked);
                            }
                        });
                    }

                    @Override
                    public void onAccountSettingsAvailable(final TapeACallSDK.AccountSettings accountSettings) {
                        SettingsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The reply replaces the cached settings, so the guard above now
                                // compares against the value the server accepted.
                                AppController.singleton.accountSettings = accountSettings;
                                beepTonesToggle.setVisibility(View.VISIBLE);
                                beepTonesProgress.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
        });

        Translator trans = AppController.singleton.Translator;
        beepTonesCell = findViewById(R.id.beep_tones_cell);
        beepTonesCell.titleView.setText(trans.translate("BEEP_TONES"));
        accessCodeCell = findViewById(R.id.access_code_cell);
        accessCodeCell.titleView.setText(trans.translate("ACCESS_NUMBER"));
        recordingLawsCell = findViewById(R.id.recording_laws_cell);
        recordingLawsCell.titleView.setText(trans.translate("PHONE_RECORDING_LAWS"));
        tellFriendCell = findViewById(R.id.tell_friend_cell);
        tellFriendCell.titleView.setText(trans.translate("TELL_A_FRIEND"));
        supportCell = findViewById(R.id.support_cell);
        supportCell.titleView.setText(trans.translate("SUPPORT"));
        upgradeCell = findViewById(R.id.upgrade_cell);
        upgradeCell.titleView.setText(trans.translate("UPGRADE_APP"));

        TextView tutorialText = findViewById(R.id.tutorial_button_label);
        tutorialText.setText(trans.translate("TUTORIAL_TITLE"));
        TextView tutorialSubtext = findViewById(R.id.tutorial_button_sublabel);
        tutorialSubtext.setText(trans.translate("WATCH_VIDEO"));

        // Settings are fetched only for an activated app; otherwise only the cached copy, if any,
        // is shown.
        if (AppController.singleton.TapeACallSDK.isActivated())
            getAccountSettings();

        setupInterface();
    }

    /**
     * Recomputes row visibility from the activation state and cached settings; safe to call
     * repeatedly because every row it touches is set on each path.
     */
    public void setupInterface() {

        TapeACallSDK.AccountSettings accountSettings = AppController.singleton.accountSettings;

        // Upgrade and beep-tones rows start hidden and are shown below only when settings are
        // present, so a screen without settings never offers them.
        upgradeCell.setVisibility(View.GONE);
        beepTonesCell.setVisibility(View.GONE);

        // The access number row appears only for an activated app.
        if (!AppController.singleton.TapeACallSDK.isActivated()) {
            accessCodeCell.setVisibility(View.GONE);
        } else {
            accessCodeCell.setVisibility(View.VISIBLE);
        }

        if (accountSettings != null) {
            // Settings that arrive after a screen opened without them replace the spinner.
            beepTonesToggle.setVisibility(View.VISIBLE);
            beepTonesProgress.setVisibility(View.GONE);

            accountSettings.displayBeepTones = true; //enabled by default
            if (!accountSettings.displayBeepTones) {
                Log.v("DEBUG", "HIDE beep tones");
                beepTonesCell.setVisibility(View.GONE);
            } else {
                Log.v("DEBUG", "SHOW beep tones");
                beepTonesCell.setVisibility(View.VISIBLE);
            }

            // This matches the cached value, so the toggle listener returns early and nothing is
            // posted to the server.
            beepTonesToggle.setChecked(accountSettings.beepTones);

            // Free accounts see the upgrade row; paid accounts do not.
            if (accountSettings.isPaid)
                upgradeCell.setVisibility(View.GONE);
            else
                upgradeCell.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        // Read on every resume rather than once, so a number picked on the access numbers screen
        // shows up on return.
        super.onResume();

        String accessNumberTemp = sharedPref.getString("accessNumber", "");
        String accessNumberCountry = sharedPref.getString("accessNumberCountry", "");

        // Each lookup falls back to an empty string, so with nothing saved the row shows just the
        // line break.
        accessCodeCell.detailView.setText(accessNumberTemp + "\n" + accessNumberCountry);

        // Price text for the upgrade row comes from the controller's in-app billing details.
        upgradeCell.detailView.setText(AppController.singleton.getIABDetailString("price"));

    }

    public void accessCodePressed(View v) {
        Intent i = new Intent(this, AccessNumbersActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an instance already in the task, closing anything above
        // it, instead of stacking a second copy.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    public void supportPressed(View v) {
        final Translator trans = AppController.singleton.Translator;

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The switch below picks an action by the tapped item's position, so this array's order
        // must match its cases.
        final String[] items = {trans.translate("FAQ"), trans.translate("PRIVACY_POLICY"), trans.translate("CUSTOMER_SERVICE")};
        builder.setTitle(AppController.singleton.Translator.translate("SUPPORT"))
            .setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            AppController.singleton.showFAQ(SettingsActivity.this);
                            break;
                        case 1:
                            AppController.singleton.showPrivacyPolicy(SettingsActivity.this);
                            break;
                        case 2:
                            customerServiceEmail();
                            break;
                    }
                }
            });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void recordingLawsPressed(View v) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(AppController.singleton.Translator.translate("DISCLAIMER"));
        // Cancel only closes the dialog; the laws page opens only after the user agrees.
        alertDialogBuilder.setMessage(AppController.singleton.Translator.translate("RECORDING_LAW_DISCLAIMER"))
            .setCancelable(true)
            .setNegativeButton(AppController.singleton.Translator.translate("CANCEL"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // if this button is clicked, just close
                    dialog.cancel();
                }
            })
            .setPositiveButton(AppController.singleton.Translator.translate("I_AGREE"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    AppController.singleton.openBrowser(SettingsActivity.this, Constants.URL_LAWS);
                }
            });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void tellAFriendPressed(View v) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, Constants.URL_TELL_A_FRIEND);
        // The chooser lets the user pick any app that accepts plain text.
        startActivity(Intent.createChooser(intent, AppController.singleton.Translator.translate("TELL_A_FRIEND")));
    }

    public void upgradePressed(View v) {
        Intent i = new Intent(this, UpgradeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    public void tutorialPressed(View v) {
        AppController.singleton.launchTutorial(this);
    }

    public void twitterPressed(View v) {
        try {
            // getApplicationInfo throws NameNotFoundException when the native app is missing. That
            // exception, or an ActivityNotFoundException from the native link, sends the user to
            // the web URL instead.
            getPackageManager().getApplicationInfo("com.twitter.android", 0);
            AppController.singleton.openBrowser(SettingsActivity.this, Constants.URL_TWITTER_NATIVE);
        } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
            AppController.singleton.openBrowser(SettingsActivity.this, Constants.URL_TWITTER_WEB);
        }
    }

    public void facebookPressed(View v) {
        try {
            // Same fallback as the social link above: native link if the app is installed, web URL
            // otherwise.
            getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            AppController.singleton.openBrowser(SettingsActivity.this, Constants.URL_FACEBOOK_NATIVE);
        } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
            AppController.singleton.openBrowser(SettingsActivity.this, Constants.URL_FACEBOOK_WEB);
        }
    }

    /**
     * Opens an email draft to support with device details appended, so a report arrives with the
     * information needed to answer it.
     */
    public void customerServiceEmail() {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        final String[] recipients = {Constants.EMAIL_SUPPORT};

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "TapeACall Android");
        emailIntent.setType("plain/text");

        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        final String carrierName = tm.getNetworkOperatorName();
        // A null from either call is concatenated into the body as the text "null".
        final String phoneNumber = tm.getLine1Number();

        try {
            // The leading blank lines leave room at the top of the body for the user's own
            // message.
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                "\n\n\n\n" +
                    "Phone: " + phoneNumber + "\n" +
                    "Carrier: " + carrierName + "\n" +
                    "App: TapeACall Android" + "\n" +
                    "Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "\n" +
                    "Language: " + java.util.Locale.getDefault().toString() + "\n" +
                    "Country: " + AppController.singleton.country() + "\n" +
                    "Platform: android" + "\n" +
                    "Device: " + Build.MODEL + "\n" +
                    "OS: " + Build.VERSION.RELEASE + "\n" +
                    "Access #: " + sharedPref.getString("accessNumber", "") + "\n\n\n\n"
            );
        } catch (PackageManager.NameNotFoundException e) {
            // Only the version lookup can throw here; then the draft opens with subject and
            // recipient but no body.
            e.printStackTrace();
        }
        startActivity(emailIntent);
    }

    public void backPressed(View v) {
        finish();
    }

    /**
     * Asks the SDK for fresh account settings; on success they are cached on the controller and
     * the screen is rebuilt.
     */
    public void getAccountSettings() {
        AppController.singleton.TapeACallSDK.getAccountSettings(AppController.singleton.TapeACallSDK.new getAccountSettingsHandler() {

            @Override
            public void onDeactivated() {
                // Unlike the toggle handler, no activity is passed here.
                AppController.singleton.deactivate(null);
            }

            @Override
            public void onError(String error, int errorNumber) {
                // Errors are only logged, so a screen opened without cached settings keeps its
                // spinner.
                Log.v("DEBUG", "getAccountSettingsHandler.onError: " + error + ", " + errorNumber);
            }

            @Override
            public void onAccountSettingsAvailable(final TapeACallSDK.AccountSettings accountSettings) {

                SettingsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cache and rebuild run together on the UI thread, so setupInterface
                        // always sees the settings that just arrived.
                        AppController.singleton.accountSettings = accountSettings;
                        setupInterface();
                    }
                });
            }
        });
    }
}
