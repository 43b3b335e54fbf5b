/*
 * Tests the settings screen under Robolectric. Each test runs openSettings first: it activates an
 * account, opens MainActivity, taps its settings button and builds SettingsActivity from the
 * intent the main screen started. One test checks that the beep-tone toggle follows the server's
 * stored warning_tone and reverts when the API cannot be reached. The other taps every cell and
 * button and reads the started intents one at a time through next(), so its asserts must follow
 * the order of its taps.
 */
package com.ixlevio.tapeacall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ToggleButton;

import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class SettingsTest extends Host {
    private SettingsActivity settings;

    /**
     * paid picks the account kind. With cached false, app.accountSettings is cleared after the
     * main screen has used it but before SettingsActivity is built, so the settings screen is
     * created without them. The token is returned so a test can query the server directly.
     */
    private String openSettings(boolean paid, boolean cached) throws Exception {
        String token = activate("+12025550131", paid);
        waitFor(() -> app.accountSettings != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.settings_button));
        if (!cached) {
            app.accountSettings = null;
        }
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        return token;
    }

    /**
     * getNextStartedActivity takes intents from the shadow's queue, so each call moves to the next
     * one started. A call with nothing queued gives null.
     */
    private Intent next() {
        return shadowOf(settings).getNextStartedActivity();
    }

    private void assertOpens(String url) {
        Intent intent = next();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test // the toggle shows once the settings arrive, posts warning_tone to the server; when the request fails it goes back
    public void beepTonesRoundTripAndRevertOnError() throws Exception {
        // Uncached, so the toggle stays hidden until the settings screen gets its own settings.
        String token = openSettings(true, false);
        ToggleButton toggle = settings.findViewById(R.id.beep_tones_toggle);
        waitFor(() -> toggle.getVisibility() == View.VISIBLE);
        // The server's account creation stores warning_tone "1" by default, so the toggle starts
        // checked.
        assertTrue(toggle.isChecked());
        tap(toggle);
        waitFor(() -> toggle.getVisibility() == View.VISIBLE);
        // Reads the settings straight from the server, not from the app, to prove the tap was
        // posted. The "\\A" delimiter makes the whole reply one token.
        String reply = new Scanner(new URL("http://" + server.url() + "?command=get_account_settings&activation_token=" + token)
                .openStream()).useDelimiter("\\A").next();
        assertTrue(reply, reply.contains("\"warning_tone\":\"0\""));
        // the network is down: the SDK's API points at a closed port
        ReflectionHelpers.setField(ReflectionHelpers.getField(app.TapeACallSDK, "TapeACallAPI"), "apiURL", "127.0.0.1:1/api");
        tap(toggle);
        waitFor(() -> toggle.getVisibility() == View.VISIBLE);
        // The toggle was unchecked by the first tap, so this tap tries to check it. The request
        // fails, and after the idle the toggle must be back to false, shown, with its progress
        // spinner gone.
        idle(1000);
        assertEquals(false, toggle.isChecked());
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.beep_tones_progress).getVisibility());
    }

    @Test // each cell starts its screen, browser page, chooser or e-mail; back closes
    public void cellsOpenTheirTargets() throws Exception {
        openSettings(false, true);
        tap(settings.findViewById(R.id.recording_laws_cell));
        // The recording-laws cell asks first; only the positive answer opens the laws page.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertOpens(Constants.URL_LAWS);
        tap(settings.findViewById(R.id.tell_friend_cell));
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT, whose text is the tell-a-friend URL.
        assertEquals(Constants.URL_TELL_A_FRIEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // The support list has three items: 0 opens the FAQ, 1 the privacy policy and 2 an e-mail.
        // That e-mail's intent is checked after the loop.
        for (int item = 0; item < 3; item++) {
            tap(settings.findViewById(R.id.support_cell));
            shadowOf(dialog()).clickOnItem(item);
            if (item < 2) {
                assertOpens(item == 0 ? Constants.URL_FAQ : Constants.URL_PRIVACY_POLICY);
            }
        }
        Intent mail = next();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {Constants.EMAIL_SUPPORT}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        View upgrade = settings.findViewById(R.id.upgrade_cell);
        // The upgrade cell appears later than the others, so the test waits for it before tapping.
        waitFor(() -> upgrade.getVisibility() == View.VISIBLE);
        tap(upgrade);
        assertEquals(UpgradeActivity.class.getName(), next().getComponent().getClassName());
        // The tap goes to the label's parent, the row that takes the click.
        tap((View) settings.findViewById(R.id.tutorial_button_label).getParent());
        assertEquals(TutorialActivity.class.getName(), next().getComponent().getClassName());
        tap(settings.findViewById(R.id.twitter_button));
        assertOpens(Constants.URL_TWITTER_WEB);
        tap(settings.findViewById(R.id.facebook_button));
        assertOpens(Constants.URL_FACEBOOK_WEB);
        tap(settings.findViewById(R.id.back_button));
        assertTrue(settings.isFinishing());
    }
}
