/*
 * Drives the main screen's phone-number activation under Robolectric against the local API server
 * set up by Host. It covers the phone pad, the SMS code pad, the server's refusals, the saved
 * progress and the tutorial that follows. Each test builds MainActivity, accepts its first dialog
 * to open the pad, types on the number pad and taps continue. dialogAfter waits for the next
 * dialog and returns its message, which is compared with the app's translated strings. onboards
 * checks the state that every successful path ends in.
 */
package com.ixlevio.tapeacall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class ActivationTest extends Host {
    /**
     * The controller is kept so tests can pause, destroy or recreate the same screen.
     */
    private ActivityController<MainActivity> c;
    private MainActivity main;

    private String tr(String key) {
        return app.Translator.translate(key);
    }

    private View pad(int id) {
        return main.findViewById(id);
    }

    /**
     * Setup shows a dialog first, and accepting it opens the phone pad. The digits are typed after
     * whatever the pad was prefilled with.
     */
    private void phonePad(String digits) throws Exception {
        c = Robolectric.buildActivity(MainActivity.class).setup();
        main = c.get();
        waitFor(() -> dialog() != null);
        answer(AlertDialog.BUTTON_POSITIVE);
        type(main, digits);
    }

    /**
     * The dialog showing before the tap is remembered, so that an older dialog still on screen is
     * not taken as the reply. waitFor fails after 10 seconds if no new dialog appears.
     */
    private String dialogAfter(View button) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        tap(button);
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return shadowOf(dialog()).getMessage().toString();
    }

    /**
     * Request code 101 is the tutorial. A missing continue button means the pad has closed, and an
     * empty activationCodeLength means the saved progress was cleared.
     */
    private void onboards() throws Exception {
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(101, next.requestCode);
        assertEquals(TutorialActivity.class.getName(), next.intent.getComponent().getClassName());
        assertTrue(app.TapeACallSDK.isActivated());
        assertNull(pad(R.id.continue_button));
        assertEquals("", app.getPreference("activationCodeLength"));
    }

    @Test // phone pad prefilled with the calling code, the stand-in's SMS code on the code pad, activated, tutorial
    public void activatesAndStartsOnboarding() throws Exception {
        phonePad("");
        // Host sets the SIM country to "us", so the pad starts with its calling code.
        assertEquals("+1", ((TextView) pad(R.id.text_field)).getText().toString());
        type(main, "2025550121");
        assertEquals(tr("ACTIVATION_CODE_VIA_SMS"), dialogAfter(pad(R.id.continue_button)));
        // The number is saved without the plus sign: "+1" followed by "2025550121" is saved as
        // "12025550121".
        assertEquals("12025550121", app.getPreference("activationPhoneNumber"));
        assertEquals(tr("ENTER_ACTIVATION_CODE"), ((TextView) pad(R.id.text_field)).getHint().toString());
        // The server keeps the code it sent for each number, so the test types exactly what the
        // user would receive.
        type(main, server.codeFor("12025550121"));
        tap(pad(R.id.continue_button));
        onboards();
        assertEquals("US", server.countryOf("12025550121"));
    }

    @Test // a SIM country without a flag keeps the default flag; the SIM's own number is prefilled and sent without a confirmation
    public void phonePadPrefillsFromTheSim() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The pad still takes this country's calling code, +262, even though the country has no
        // flag.
        shadowOf(telephony).setSimCountryIso("re");
        phonePad("");
        assertEquals("+262", ((TextView) pad(R.id.text_field)).getText().toString());
        // The first screen is destroyed before a second one is built with the SIM's new data.
        c.pause().stop().destroy();
        shadowOf(telephony).setSimCountryIso("us");
        shadowOf(telephony).setLine1Number("2025550126");
        phonePad("");
        // The SIM's own number is prefilled and formatted. Continue then sends it straight away,
        // where the short number in the next test gets a confirmation first.
        assertEquals("+1 202-555-0126", ((TextView) pad(R.id.text_field)).getText().toString());
        assertEquals(tr("ACTIVATION_CODE_VIA_SMS"), dialogAfter(pad(R.id.continue_button)));
        assertEquals("12025550126", app.getPreference("activationPhoneNumber"));
    }

    @Test // invalid number: confirmation then the server's refusal; wrong codes keep the pad, the third closes it and drops the progress
    public void refusesInvalidNumberAndWrongCodes() throws Exception {
        // "555" is too short, so the app asks for confirmation before sending it, and then the
        // server refuses it.
        phonePad("555");
        assertEquals(tr("CONFIRM_PHONE_MESSAGE"), dialogAfter(pad(R.id.continue_button)));
        Dialog confirm = dialog();
        answer(AlertDialog.BUTTON_POSITIVE);
        // The refusal arrives only after the request, so the test waits for a dialog other than
        // the confirmation.
        waitFor(() -> dialog() != null && dialog() != confirm);
        assertEquals(tr("INVALID_PHONE_NUMBER"), shadowOf(dialog()).getMessage().toString());
        // Each "b" is a backspace, so the three digits of 555 are removed before the new number is
        // typed.
        type(main, "bbb2025550122");
        dialogAfter(pad(R.id.continue_button));
        // Picks a six-digit code that is sure to differ from the one the server sent.
        type(main, server.codeFor("12025550122").equals("000000") ? "111111" : "000000");
        // The first two wrong codes keep the pad open and the saved code length at 6. The third
        // closes the pad.
        for (int i = 0; i < 2; i++) {
            assertEquals(tr("INVALID_ACTIVATION_CODE"), dialogAfter(pad(R.id.continue_button)));
            assertEquals("6", app.getPreference("activationCodeLength"));
        }
        assertEquals(tr("INVALID_ACTIVATION_CODE_REQUEST_NEW"), dialogAfter(pad(R.id.continue_button)));
        waitFor(() -> pad(R.id.continue_button) == null);
        assertEquals("", app.getPreference("activationCodeLength"));
        assertEquals("", app.getPreference("activationPhoneNumber"));
        assertFalse(app.TapeACallSDK.isActivated());
    }

    @Test // a bypass number's code comes in the reply and is posted without the user typing it
    public void bypassNumberActivatesAtOnce() throws Exception {
        server.bypassNumbers.add("12025550123");
        phonePad("2025550123");
        tap(pad(R.id.continue_button));
        onboards();
    }

    @Test // closing the pad drops the saved progress; a recreated screen resumes at the code pad and activates
    public void closesAndResumesAtCodePad() throws Exception {
        phonePad("2025550124");
        dialogAfter(pad(R.id.continue_button));
        tap(pad(R.id.close_button));
        waitFor(() -> pad(R.id.continue_button) == null);
        assertEquals("", app.getPreference("activationCodeLength"));
        assertEquals(tr("ENTER_PHONE_NUMBER_ACTIVATE"), dialogAfter(main.findViewById(R.id.record_button)));
        answer(AlertDialog.BUTTON_POSITIVE);
        type(main, "2025550124");
        dialogAfter(pad(R.id.continue_button));
        main = c.recreate().get();
        assertEquals(tr("ENTER_ACTIVATION_CODE"), ((TextView) pad(R.id.text_field)).getHint().toString());
        type(main, server.codeFor("12025550124"));
        tap(pad(R.id.continue_button));
        onboards();
    }

    @Test // a token call answered 106 (here the recordings list) brings back the main screen as new: the activation pad, and nothing of the account behind it
    public void refusedTokenBringsBackActivation() throws Exception {
        activate("+12025550125", false);
        c = Robolectric.buildActivity(MainActivity.class).setup();
        main = c.get();
        waitFor(() -> pad(R.id.upgrade_price).getVisibility() == View.VISIBLE);
        // Replacing the stored token with one the server never issued makes the next token call
        // fail.
        app.getSharedPreferences("TapeACallSDK", 0).edit().putString("activation_token", "unknown").commit();
        tap(pad(R.id.play_button));
        // RecordingsActivity is started from main's intent. Its recordings request is the call
        // that gets refused.
        Robolectric.buildActivity(RecordingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // As Android: SINGLE_TOP hands the intent to the running main screen, else a new one replaces it.
        if ((back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            c.pause().newIntent(back).resume();
        } else {
            c.pause().stop().destroy();
            main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        }
        waitFor(() -> dialog() != null);
        assertEquals(tr("ENTER_PHONE_NUMBER_ACTIVATE"), shadowOf(dialog()).getMessage().toString());
        assertNotNull(pad(R.id.continue_button));
        // None of the account's controls stay visible behind the activation pad.
        for (int id : new int[] {R.id.play_button, R.id.upgrade_button, R.id.demo_text}) {
            assertEquals(View.GONE, pad(id).getVisibility());
        }
        assertNull(app.billingManager);
    }
}
