/*
 * Drives the app's home screen: it shows, hides or animates the record, play, settings, upgrade
 * and banner controls according to a three-step activation state. Activation runs through
 * number-pad controllers laid over the main layout, going from phone entry to code entry to
 * activated. The progress between the two pads is saved in preferences, so beginActivation can
 * resume at code entry. Once activated, the tutorial (request 101) and then access-number
 * selection (request 102) run before setupInterface reveals the activated controls. Local
 * broadcasts for billing data, config and dynamic dialogs are registered in onCreate, unregistered
 * in onDestroy, and update the same views setupInterface manages.
 */
package com.ixlevio.tapeacall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevio.sixstars.SixStars;
import com.ixlevio.tapeacall.controller.ActivationCodeInputController;
import com.ixlevio.tapeacall.controller.ActivationPhoneInputController;
import com.ixlevio.tapeacall.controller.NumberPadController;
import com.ixlevio.tapeacall.helper.DownloadFile;
import com.ixlevio.tapeacall.helper.DownloadFileHandler;
import com.ixlevio.tapeacall.helper.FitWidthImageView;
import com.ixlevio.tapeacall.sdk.TapeACallSDK;

import java.io.File;

import net.hockeyapp.android.CrashManager;

/**
 * Registered as the listener of each activation number pad, so closing a pad lands in
 * numberPadClosePressed and submitting one lands in numberPadButtonPressed.
 */
public class MainActivity extends Activity implements NumberPadController.NumberPadControllerListener {
    private ImageButton recordButton;
    private ImageButton playButton;
    private ImageView playButtonBackground;
    private ImageButton settingsButton;
    private ImageButton upgradeButton;
    private TextView upgradePrice;
    private FitWidthImageView telAPIButton;
    private RelativeLayout mainLayout;
    private TextView callIndicatorTextView;
    private View callIndicatorBackground;
    private View callIndicatorBackgroundFlash;
    private ImageView callIndicatorGlow;
    private TextView demoText;
    /**
     * Set once the banner bitmap exists in the cache directory. setupInterface reads it to decide
     * whether the banner may slide in, because the download can finish before or after activation
     * completes.
     */
    private boolean bannerLoaded = false;

    /**
     * At most one of the two pad controllers is non-null while activation is in progress. onResume
     * and onBackPressed rely on this to avoid opening a second pad or to route the back key to the
     * open one.
     */
    private ActivationPhoneInputController phoneInputController;
    private ActivationCodeInputController codeInputController;
    /**
     * Shared length in milliseconds of every show and hide animation below; the call indicator
     * pulse uses its own 750 ms.
     */
    private static final long ANIMATION_DURATION = 800;

    /**
     * Activation steps in order: no phone number entered yet, phone submitted and a code awaited,
     * and activated. Only kActivationStateActivated enables the play, banner and upgrade parts of
     * setupInterface.
     */
    private enum ActivationState {
        kActivationStateNone,
        kActivationStateWaitingForCode,
        kActivationStateActivated,
    }

    /**
     * Starts as kActivationStateNone in onCreate unless the SDK already reports activation.
     * beginActivation and numberPadButtonPressed then move it forward.
     */
    private ActivationState activationState;

    private Vibrator vibrator;

    @Override
    protected void onPause() {
        // Pairs with the bindService call in onResume, so the rating service is bound only while
        // the screen is in the foreground.
        super.onPause();
        SixStars.getInstance().unbindService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // Logs the banner URL read from the SDK settings at creation; it can still be null here
        // and be filled in later by the config broadcast.
        String URL = AppController.singleton.TapeACallSDK.settingBannerImageURL;
        Log.d("MAIN_ACTIVITY", "URL: " + URL);

        recordButton = (ImageButton) findViewById(R.id.record_button);
        playButton = (ImageButton) findViewById(R.id.play_button);
        playButtonBackground = (ImageView) findViewById(R.id.play_button_background);
        settingsButton = (ImageButton) findViewById(R.id.settings_button);
        upgradeButton = (ImageButton) findViewById(R.id.upgrade_button);
        upgradePrice = (TextView) findViewById(R.id.upgrade_price);
        telAPIButton = (FitWidthImageView) findViewById(R.id.telapi_button);
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        callIndicatorTextView = (TextView) findViewById(R.id.call_indicator_message);
        callIndicatorBackground = findViewById(R.id.call_indicator_background);
        callIndicatorBackgroundFlash = findViewById(R.id.call_indicator_background_flash);
        callIndicatorGlow = (ImageView) findViewById(R.id.record_button_glow);
        // The vibrator gives the 300 ms feedback in recordPressed.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        demoText = (TextView) findViewById(R.id.demo_text);
        demoText.setText(AppController.singleton.Translator.translate("DEMO_MODE"));

        activationState = ActivationState.kActivationStateNone;
        // An already activated install skips activation entirely, and setupInterface below shows
        // the activated controls at once.
        if(AppController.singleton.TapeACallSDK.isActivated())activationState = ActivationState.kActivationStateActivated;

        // Every control is forced to GONE without animation first. The show methods only act when
        // a view is not already VISIBLE, so this guarantees setupInterface can animate them in.
        hidePlayButton(false);
        hideTelAPIButton(false);
        hideSettingsButton(false);
        hideUpgradeButton(false);

        hideCallIndicator();

        setupInterface(true);

        // The banner is fetched only when the URL is already known. Otherwise configReceiver
        // starts the download once the config arrives.
        if(AppController.singleton.TapeACallSDK.settingBannerImageURL != null){
            downloadBanner(true);
        }

        // The same receiver is registered for both the success and the error action. It tells them
        // apart by the responseCode extra rather than by the action.
        LocalBroadcastManager.getInstance(this).registerReceiver(iapBroadcastReciever, new IntentFilter("iap-data-loaded"));
        LocalBroadcastManager.getInstance(this).registerReceiver(iapBroadcastReciever, new IntentFilter("iap-data-error"));

        LocalBroadcastManager.getInstance(this).registerReceiver(receiverDynamicDialogAvailable, new IntentFilter("dynamic-dialog-available"));
        LocalBroadcastManager.getInstance(this).registerReceiver(configReceiver, new IntentFilter("config-downloaded"));

        // A pending dynamic dialog is shown only when no call is active and onboarding is not
        // running, so it never covers the call indicator or the tutorial flow.
        if (!AppController.singleton.isOnCall() && !AppController.singleton.isOnboarding()) {
            //Dialog
            String dialogID = AppController.singleton.dynamicDialog.availableDialogID;
            if (dialogID != null) {
                AppController.singleton.dynamicDialog.displayDialog(getApplicationContext(), dialogID, true);
            }
        }
    }

    /**
     * Runs after onCreate and on every return to the screen. It refreshes the controls without
     * animation, so views already shown in onCreate do not replay their animations.
     */
    public void onResume() {
        super.onResume();

        SixStars.getInstance().bindService(this);
        if (AppController.singleton.shouldDisplaySixStars()) {
            SixStars.getInstance().display();
        }
        CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
        setupInterface(false);
        // Reflects whether a call is in progress each time the screen returns, since the user may
        // come back here during a call.
        if (AppController.singleton.isOnCall()) {
            showCallIndicator();
        }
        else {
            hideCallIndicator();
        }
        // If activation is not finished and no pad is open yet, a pad is opened now. The null
        // check keeps a second pad from being stacked over one that survived a pause.
        if (!AppController.singleton.TapeACallSDK.isActivated()) {
            if (phoneInputController == null && codeInputController == null) {
                recordButton.setEnabled(false);
                beginActivation();
            }
        }
        if (!AppController.singleton.isOnCall() && !AppController.singleton.isOnboarding()) {
            //Dialog
            String dialogID = AppController.singleton.dynamicDialog.availableDialogID;
            if (dialogID != null) {
                AppController.singleton.dynamicDialog.displayDialog(getApplicationContext(), dialogID, true);
            }
        }

        // Asks for a fresh dynamic dialog. When one becomes available,
        // receiverDynamicDialogAvailable shows it under the same call and onboarding rule.
        AppController.singleton.downloadDynamicDialog();
    }

    /**
     * Shows the banner from the cache file named by getTempFileName, downloading it first when the
     * file is missing. Both paths decode and set the bitmap on the UI thread. They slide the
     * banner in only when display is true and activation is complete. Otherwise bannerLoaded lets
     * setupInterface show it later.
     */
    public void downloadBanner(final boolean display){
        String URL = AppController.singleton.TapeACallSDK.settingBannerImageURL;
        final String tempFileName = getTempFileName(URL);
        File outputFile = new File(tempFileName);

        // A file left from an earlier run is reused without checking whether the URL's content has
        // changed, since the cache name depends only on the URL's last path segment.
        if (outputFile.exists()) {
            bannerLoaded = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = BitmapFactory.decodeFile(tempFileName);
                    telAPIButton.setImageBitmap(bitmap);
                    telAPIButton.requestLayout();
                    // The banner's visibility is still GONE when this runs, so showTelAPIButton's
                    // visibility guard passes and the slide-in plays.
                    if(activationState == ActivationState.kActivationStateActivated && display)showTelAPIButton(true);
                }
            });
        } else {

            DownloadFile file = new DownloadFile(outputFile, URL, new DownloadFileHandler() {
                @Override
                public void onFileProgressUpdate(int progress) {

                }

                @Override
                public void onFileDownloaded(File file, String URL) {
                    bannerLoaded = true;

                    // The download callback is not guaranteed to run on the UI thread, so the view
                    // update is posted with runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = BitmapFactory.decodeFile(tempFileName);
                            telAPIButton.setImageBitmap(bitmap);
                            if(activationState == ActivationState.kActivationStateActivated && display)showTelAPIButton(true);
                        }
                    });
                }

                // On error nothing changes: bannerLoaded stays false and the banner stays hidden
                // until a later call succeeds.
                @Override
                public void onError(String error) {

                }
            });
            file.execute();
        }
    }

    /**
     * Maps a URL to a file in the app cache directory named after the text after its last slash.
     * For example, a URL ending in /img/banner.png gives cacheDir/banner.png. A URL with no slash
     * gives lastIndexOf -1, so the start index is 0 and the whole URL becomes the name. The URL
     * must not be null.
     */
    public String getTempFileName(String URL) {
        File outputDir = getCacheDir();
        String fileName = URL.substring(URL.lastIndexOf('/') + 1, URL.length());

        File file = new File(outputDir, fileName);
        return file.getAbsolutePath();
    }


    /**
     * Re-enables the record button and shows the controls that fit the current activation state.
     * Views never get hidden here except the demo text and the upgrade button for paid accounts.
     * When animated is false, views appear at once.
     */
    public void setupInterface(boolean animated) {
        recordButton.setEnabled(true);
        switch (activationState) {
            case kActivationStateNone:
            // Before activation only the settings button is offered; the play button, banner and
            // upgrade controls stay hidden.
            case kActivationStateWaitingForCode:
                showSettingsButton(animated);
                break;
            case kActivationStateActivated:
                showPlayButton(animated);
                showSettingsButton(animated);
                if(bannerLoaded)showTelAPIButton(animated);
                TapeACallSDK.AccountSettings settings = AppController.singleton.accountSettings;
                // Without account settings the demo and upgrade controls are left as they are. The
                // billing broadcast or a later call can still set them.
                if (settings != null) {
                    if (!settings.isPaid) {
                        showDemoText(animated);
                        showUpgradeButton(animated);
                        String iabPrice = AppController.singleton.getIABDetailString("price");
                        // The price appears only once billing details are known. If they are not,
                        // iapBroadcastReciever fills in and shows the price when the data arrives.
                        if (iabPrice != null) {
                            upgradePrice.setText(iabPrice);
                            showUpgradePrice(animated);
                        }
                    } else {
                        hideDemoText(animated);
                        hideUpgradeButton(animated);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Gives 300 ms of vibration, then either records or starts activation. An empty
     * accessNumberEdited preference means no access number has been chosen yet, so the number list
     * opens instead of dialing.
     */
    public void recordPressed(View v) {
        vibrator.vibrate(300);
        if (activationState == ActivationState.kActivationStateActivated) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if(prefs.getString("accessNumberEdited","").equals("")){
                Intent i = new Intent(MainActivity.this, AccessNumbersActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }else{
                startRecording();
            }

        } else {
            // The record button stays disabled while a pad is open. numberPadClosePressed or the
            // next setupInterface call enables it again.
            recordButton.setEnabled(false);
            beginActivation();
        }
    }

    /**
     * Offers the upgrade before recording. Declining still starts the recording call, so the
     * dialog never blocks recording.
     */
    public void showUpgradeAlert() {
        new AlertDialog.Builder(this)
                .setTitle(AppController.singleton.Translator.translate("UPGRADE_APP"))
                .setMessage(AppController.singleton.Translator.translate("UPGRADE_MESSAGE_FULL_RECORDING"))
                .setPositiveButton(AppController.singleton.Translator.translate("UPGRADE"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        AppController.singleton.launchUpgrade(MainActivity.this);
                    }
                })
                .setNegativeButton(AppController.singleton.Translator.translate("NO_THANKS"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        startRecording();
                    }
                })
                .show();
    }

    /**
     * Recording is done by dialing the saved access number with ACTION_CALL. An empty preference
     * yields the bare tel: URI.
     */
    public void startRecording() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String accessNumber = prefs.getString("accessNumberEdited","");
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + accessNumber));
        startActivity(callIntent);
    }

    public void playPressed(View v) {
        Intent i = new Intent(MainActivity.this, RecordingsActivity.class);
        startActivity(i);
    }
    public void telAPIPressed(View v) {
        // Opens the click URL configured alongside the banner image.
        AppController.singleton.openBrowser(this,AppController.singleton.TapeACallSDK.settingBannerClickURL);
    }

    public void settingsPressed(View v) {
        Intent i = new Intent(MainActivity.this, SettingsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    public void upgradePressed(View v) {
        Intent i = new Intent(MainActivity.this, UpgradeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    /**
     * Resumes activation where it stopped. An empty activationCodeLength preference means no phone
     * number was submitted, so the phone pad opens in state None. A stored length, such as "6",
     * reopens the code pad for six digits with the saved phone number, in state WaitingForCode.
     * The stored value is written by numberPadButtonPressed as a decimal string, which parseInt
     * requires.
     */
    public void beginActivation() {
        String codeLenStr = AppController.singleton.getPreference("activationCodeLength");
        if (codeLenStr.equals("")) {
            activationState = ActivationState.kActivationStateNone;
            phoneInputController = new ActivationPhoneInputController(this, mainLayout, true);
            phoneInputController.setListener(this);
        } else {
            int codeLen = Integer.parseInt(codeLenStr);
            String phoneNum = AppController.singleton.getPreference("activationPhoneNumber");
            codeInputController = new ActivationCodeInputController(this, mainLayout, false, codeLen, phoneNum);
            codeInputController.setListener(this);
            activationState = ActivationState.kActivationStateWaitingForCode;
        }
    }

    /**
     * Converts density-independent pixels to screen pixels for the current display. For example,
     * 150 dp on a display with density 2.0 gives 300 px.
     */
    public float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Each hide method sets the view to GONE at once and, when animated, attaches an animation to
     * it. The guard makes repeated calls do nothing once the view is already GONE.
     */
    public void hideSettingsButton(boolean animated) {
        if (settingsButton.getVisibility() != View.GONE) {
            settingsButton.setVisibility(View.GONE);
            if (animated) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0);
                alphaAnimation.setDuration(ANIMATION_DURATION);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setFillBefore(true);
                // HideAfterAnimation clears the animation when it ends, so the filled-after final
                // frame does not linger on the view.
                alphaAnimation.setAnimationListener(new HideAfterAnimation(settingsButton));
                settingsButton.setAnimation(alphaAnimation);
            }
        }
    }

    /**
     * Each show method acts only when the view is not VISIBLE. A view that is already shown
     * therefore never restarts its fade or slide on a later setupInterface call.
     */
    public void showSettingsButton(boolean animated) {
        if (settingsButton.getVisibility() != View.VISIBLE) {
            settingsButton.setVisibility(View.VISIBLE);
            if (animated) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1.0f);
                alphaAnimation.setDuration(ANIMATION_DURATION);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setFillBefore(true);
                settingsButton.setAnimation(alphaAnimation);
            }
        }
    }

    public void hideUpgradeButton(boolean animated) {
        if (upgradeButton.getVisibility() != View.GONE) {
            upgradeButton.setVisibility(View.GONE);
            // The price label is hidden together with the button, since it belongs to the upgrade
            // offer.
            upgradePrice.setVisibility(View.GONE);
            if (animated) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0);
                alphaAnimation.setDuration(ANIMATION_DURATION);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setFillBefore(true);
                alphaAnimation.setAnimationListener(new HideAfterAnimation(upgradeButton));
                upgradeButton.setAnimation(alphaAnimation);
            }
        }
    }

    public void showUpgradeButton(boolean animated) {
        if (upgradeButton.getVisibility() != View.VISIBLE) {
            upgradeButton.setVisibility(View.VISIBLE);
            if (animated) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1.0f);
                alphaAnimation.setDuration(ANIMATION_DURATION);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setFillBefore(true);
                upgradeButton.setAnimation(alphaAnimation);
            }
        }
    }

    /**
     * Kept separate from showUpgradeButton because the price is only known after billing data
     * loads, often later than the button.
     */
    public void showUpgradePrice(boolean animated) {
        if (upgradePrice.getVisibility() != View.VISIBLE) {
            upgradePrice.setVisibility(View.VISIBLE);
            if (animated) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1.0f);
                alphaAnimation.setDuration(ANIMATION_DURATION);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setFillBefore(true);
                upgradePrice.setAnimation(alphaAnimation);
            }
        }
    }

    /**
     * The play button and its background share one animation object and rise into place from 150
     * dp (200 minus 50) below their laid-out position.
     */
    public void showPlayButton(boolean animated) {
        if (playButton.getVisibility() != View.VISIBLE) {
            playButton.setVisibility(View.VISIBLE);
            playButtonBackground.setVisibility(View.VISIBLE);
            if (animated) {
                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, dpToPx(200.0f - 50), 0);
                translateAnimation.setDuration(ANIMATION_DURATION);
                translateAnimation.setFillAfter(true);
                translateAnimation.setFillBefore(true);
                playButton.setAnimation(translateAnimation);
                playButtonBackground.setAnimation(translateAnimation);
            }
        }
    }

    /**
     * The reverse of showPlayButton: both views slide down by 150 dp while already marked GONE.
     */
    public void hidePlayButton(boolean animated) {
        if (playButton.getVisibility() != View.GONE) {
            playButton.setVisibility(View.GONE);
            playButtonBackground.setVisibility(View.GONE);
            if (animated) {
                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, dpToPx(200.0f - 50));
                translateAnimation.setDuration(ANIMATION_DURATION);
                translateAnimation.setFillAfter(true);
                translateAnimation.setFillBefore(true);
                translateAnimation.setAnimationListener(new HideAfterAnimation(playButton));
                playButton.setAnimation(translateAnimation);
                playButtonBackground.setAnimation(translateAnimation);
            }
        }
    }

    /**
     * The banner moves in the opposite direction to the play button, sliding up by 150 dp when
     * hidden and down from above when shown.
     */
    public void hideTelAPIButton(boolean animated) {
        if (telAPIButton.getVisibility() != View.GONE) {
            telAPIButton.setVisibility(View.GONE);
            if (animated) {
                float offset = dpToPx(200.0f - 50);
                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -offset);
                translateAnimation.setFillAfter(true);
                translateAnimation.setFillBefore(true);
                translateAnimation.setDuration(ANIMATION_DURATION);
                translateAnimation.setAnimationListener(new HideAfterAnimation(telAPIButton));
                telAPIButton.setAnimation(translateAnimation);
            }
        }
    }

    public void showTelAPIButton(boolean animated) {
        if (telAPIButton.getVisibility() != View.VISIBLE) {
            telAPIButton.setVisibility(View.VISIBLE);
            if (animated) {
                float offset = dpToPx(200.0f - 50);
                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -offset, 0);
                translateAnimation.setFillAfter(true);
                translateAnimation.setFillBefore(true);
                translateAnimation.setDuration(ANIMATION_DURATION);
                telAPIButton.setAnimation(translateAnimation);
            }
        }
    }

    /**
     * The demo label is shown with the upgrade offer for unpaid accounts and hidden for paid ones.
     */
    public void showDemoText(boolean animated) {
        if (demoText.getVisibility() != View.VISIBLE) {
            demoText.setVisibility(View.VISIBLE);
            if (animated) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1.0f);
                alphaAnimation.setDuration(ANIMATION_DURATION);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setFillBefore(true);
                demoText.setAnimation(alphaAnimation);
            }
        }
    }

    public void hideDemoText(boolean animated) {
        if (demoText.getVisibility() != View.GONE) {
            demoText.setVisibility(View.GONE);
            if (animated) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0);
                alphaAnimation.setDuration(ANIMATION_DURATION);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setFillBefore(true);
                demoText.setAnimation(alphaAnimation);
            }
        }
    }

    /**
     * Shows the in-call hint with two looping animations. The flash fades from 1 to 0 while the
     * glow fades from 0 to 1, each over 750 ms and reversing, so they pulse against each other
     * with a 1500 ms full cycle. Both loop until hideCallIndicator clears them.
     */
    public void showCallIndicator() {
        callIndicatorTextView.setVisibility(View.VISIBLE);
        callIndicatorBackground.setVisibility(View.VISIBLE);
        callIndicatorBackgroundFlash.setVisibility(View.VISIBLE);
        callIndicatorGlow.setVisibility(View.VISIBLE);

        AlphaAnimation callIndicatorFlashAnimation = new AlphaAnimation(1.0f, 0);
        callIndicatorFlashAnimation.setRepeatCount(Animation.INFINITE);
        callIndicatorFlashAnimation.setRepeatMode(Animation.REVERSE);
        callIndicatorFlashAnimation.setDuration(750);
        callIndicatorBackgroundFlash.setAnimation(callIndicatorFlashAnimation);
        AlphaAnimation callIndicatorGlowAnimation = new AlphaAnimation(0, 1.0f);
        callIndicatorGlowAnimation.setRepeatCount(Animation.INFINITE);
        callIndicatorGlowAnimation.setRepeatMode(Animation.REVERSE);
        callIndicatorGlowAnimation.setDuration(750);
        callIndicatorGlow.setAnimation(callIndicatorGlowAnimation);

        callIndicatorTextView.setText(AppController.singleton.Translator.translate("TAP_RECORD_BUTTON"));
    }

    public void hideCallIndicator() {
        callIndicatorTextView.setVisibility(View.GONE);
        callIndicatorBackground.setVisibility(View.GONE);
        // The looping animations are removed before hiding. Otherwise an infinite animation would
        // stay attached to the view.
        callIndicatorBackgroundFlash.setAnimation(null);
        callIndicatorBackgroundFlash.setVisibility(View.GONE);
        callIndicatorGlow.setAnimation(null);
        callIndicatorGlow.setVisibility(View.GONE);
    }

    /**
     * Animation listener that, when the animation ends, detaches it and leaves the view GONE, so
     * the filled end state is not kept on the view.
     */
    private class HideAfterAnimation implements Animation.AnimationListener {
        private View view;
        public HideAfterAnimation(View v) {
            view = v;
        }
        public void onAnimationEnd(Animation animation) {
            view.clearAnimation();
            view.setVisibility(View.GONE);
        }
        public void onAnimationRepeat(Animation animation) {}
        public void onAnimationStart(Animation animation) {}
    }

    //Number Pad Controller Callbacks
    public void numberPadClosePressed(NumberPadController controller) {
        // Closing a pad discards saved activation progress, so the next beginActivation starts
        // again from phone entry. Both controller fields are cleared so onResume and onBackPressed
        // see no open pad.
        AppController.singleton.setPreference("activationCodeLength", null);
        AppController.singleton.setPreference("activationPhoneNumber", null);
        recordButton.setEnabled(true);
        phoneInputController = null;
        codeInputController = null;
    }
    /**
     * Advances activation when a pad reports its input, switching on the current state. In None,
     * the phone pad is swapped for the code pad. In WaitingForCode, activation is treated as
     * complete and onboarding begins.
     */
    public void numberPadButtonPressed(NumberPadController controller) {
        switch (activationState) {
            case kActivationStateNone: {
                if (phoneInputController != null) {
                    // The code length and any code the phone step already received are read before
                    // close, since the controller is dropped right after.
                    int codeLength = phoneInputController.codeLength;
                    String code = phoneInputController.activationCode;
                    String phoneNum = phoneInputController.getInputString();
                    phoneInputController.close();
                    phoneInputController = null;
                    codeInputController = new ActivationCodeInputController(this, mainLayout, false, codeLength, phoneNum);
                    codeInputController.setListener(this);
                    activationState = ActivationState.kActivationStateWaitingForCode;
                    // When a code came back with the phone step, it is submitted to the new code
                    // pad at once instead of waiting for the user to type it.
                    if (code != null && !code.equals("")) {
                        codeInputController.submitCode(code);
                    }
                    // Progress is saved so that, if the app restarts now, beginActivation reopens
                    // the code pad with the same length and phone number.
                    AppController.singleton.setPreference("activationCodeLength", "" + codeLength);
                    AppController.singleton.setPreference("activationPhoneNumber", phoneNum);
                }
                break;
            }
            case kActivationStateWaitingForCode: {
                // Saved progress is cleared because activation no longer needs resuming.
                AppController.singleton.setPreference("activationCodeLength", null);
                AppController.singleton.setPreference("activationPhoneNumber", null);
                if (codeInputController != null) {
                    codeInputController.close();
                    codeInputController = null;
                }
                activationState = ActivationState.kActivationStateActivated;
                // The onboarding flag keeps dynamic dialogs from showing during the tutorial and
                // access-number steps.
                AppController.singleton.setIsOnboarding(true);
                Intent i = new Intent(MainActivity.this, TutorialActivity.class);
                startActivityForResult(i, 101);

                //prefetch
                AppController.singleton.requestAccessNumbers();
                AppController.singleton.getAccountSettings();
                break;
            }
            default:
                break;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101: tutorial finished, 102: initial access number selection finished
        if(requestCode == 101){
            Intent i = new Intent(MainActivity.this, AccessNumbersActivity.class);
            // The number list opens right after the tutorial, without a transition animation, and
            // reports back as request 102.
            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(i, 102);
        }else if(requestCode == 102){
            // Only after access-number selection do the activated controls animate in. Any other
            // request code leaves the screen unchanged.
            setupInterface(true);
        }
    }

    /**
     * Receives the dynamic-dialog-available broadcast and applies the same call and onboarding
     * rule as onCreate and onResume before showing the dialog.
     */
    private BroadcastReceiver receiverDynamicDialogAvailable = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!AppController.singleton.isOnCall() && !AppController.singleton.isOnboarding()) {
                //Dialog
                String dialogID = AppController.singleton.dynamicDialog.availableDialogID;
                if (dialogID != null) {
                    AppController.singleton.dynamicDialog.displayDialog(getApplicationContext(), dialogID, true);
                }
            }
        }
    };

    /**
     * Receives the config-downloaded broadcast and starts the banner download once a banner URL is
     * known, with display true so it slides in if the user is already activated.
     */
    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String URL = AppController.singleton.TapeACallSDK.settingBannerImageURL;
            if (URL != null) {
                downloadBanner(true);
            }
        }
    };

    /**
     * Receives both billing broadcasts. A responseCode of 0 means the price loaded, and the demo
     * text, upgrade button and price are shown. Any other code, including -1 when the extra is
     * missing, is read as a purchase check, and purchased equal to 1 hides the upgrade offer.
     */
    private BroadcastReceiver iapBroadcastReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int responseCode = intent.getIntExtra("responseCode", -1);
            if (responseCode == 0) {
                String iabPrice = intent.getStringExtra("price");
                upgradePrice.setText(iabPrice);

                showDemoText(true);
                if(upgradeButton.getVisibility() == View.GONE)showUpgradeButton(true);
                showUpgradePrice(true);
            }
            else {
                int purchased = intent.getIntExtra("purchased", 0);
                if (purchased == 1) {
                    //User has purchased the upgrade. Remove upgrade buttons
                    hideUpgradeButton(true);
                }
            }
        }
    };

    public void onDestroy() {
        super.onDestroy();
        // Each receiver registered in onCreate is removed. A single unregister removes the billing
        // receiver from both of its filters.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(iapBroadcastReciever);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverDynamicDialogAvailable);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(configReceiver);
        if (AppController.singleton.billingManager != null) {
            AppController.singleton.billingManager.shutdown();
        }
    }

    /**
     * While an activation pad is open, back goes to that pad; the code pad takes precedence. Only
     * with no pad open does back leave the activity.
     */
    public void onBackPressed() {
        if (codeInputController != null) {
            codeInputController.closePressed();
        }
        else if (phoneInputController != null) {
            phoneInputController.closePressed();
        }
        else {
            super.onBackPressed();
        }
    }
}
