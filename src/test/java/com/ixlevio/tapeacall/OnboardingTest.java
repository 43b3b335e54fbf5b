/*
 * Follows a new user from activation through the two onboarding screens, and a returning user from
 * Settings into the access-number list. The main screen starts the tutorial with request code 101
 * and, once that result arrives, the access-number list with 102. Picking a row saves the number,
 * its country and an editable copy in preferences. The main screen shows its controls only when
 * the 102 result is delivered. The second test picks a row that asks for editing and checks that
 * the typed suffix reaches the preferences and the Settings cell.
 */
package com.ixlevio.tapeacall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixlevio.tapeacall.view.CellButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class OnboardingTest extends Host {
    /**
     * Rows load from the server, so this waits for more than one row; the second test taps row 1.
     */
    private ListView list(Activity access) throws Exception {
        ListView list = access.findViewById(R.id.list_view);
        waitFor(() -> list.getChildCount() > 1);
        return list;
    }

    @Test // after activation: tutorial (101), access numbers (102), a tapped row saved, then the main screen is set up
    public void tutorialThenAccessNumbersThenMainScreen() throws Exception {
        // The server puts a bypass number's code in its reply, so activation finishes without the
        // code being typed.
        server.bypassNumbers.add("12025550125");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> dialog() != null);
        answer(AlertDialog.BUTTON_POSITIVE);
        type(main, "2025550125");
        tap(main.findViewById(R.id.continue_button));
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        IntentForResult tutorial = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(101, tutorial.requestCode);
        assertTrue(app.isOnboarding());
        // Robolectric does not run the started screen, so receiveResult delivers RESULT_OK to main
        // as if the tutorial had ended.
        shadowOf(main).receiveResult(tutorial.intent, Activity.RESULT_OK, null);
        IntentForResult numbers = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(102, numbers.requestCode);
        AccessNumbersActivity access = Robolectric.buildActivity(AccessNumbersActivity.class, numbers.intent).setup().get();
        ListView list = list(access);
        // describe lists the row's visible image and texts one per line, so the expected string
        // fixes both their order and their contents.
        assertEquals("ImageView flag_image\nTextView country_name: United States\nTextView province_name: Washington, DC\n"
                + "TextView phone_number: +12025550142\n", describe(list.getChildAt(0)));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("+12025550142", app.getPreference("accessNumber"));
        assertEquals("US", app.getPreference("accessNumberCountry"));
        assertEquals("+12025550142", app.getPreference("accessNumberEdited"));
        assertTrue(access.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(access).getResultCode());
        // Onboarding ends as soon as a row is picked, before the main screen gets the result.
        assertFalse(app.isOnboarding());
        // The main screen's controls wait for the 102 result, so the play button stays hidden
        // until it arrives.
        assertEquals(View.GONE, main.findViewById(R.id.play_button).getVisibility());
        shadowOf(main).receiveResult(numbers.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.play_button).getVisibility());
    }

    @Test // a require_edit entry saves the number as edited; Settings then shows the saved number and country
    public void editedNumberIsSavedAndShownInSettings() throws Exception {
        activate("+12025550126", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.settings_button));
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        tap(settings.get().findViewById(R.id.access_code_cell));
        AccessNumbersActivity access = Robolectric.buildActivity(AccessNumbersActivity.class, shadowOf(settings.get()).getNextStartedActivity()).setup().get();
        ListView list = list(access);
        // The second row needs editing, so tapping it opens a dialog with a text field instead of
        // saving at once.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Runs the posted work so the edit dialog is showing.
        idle(0);
        EditText field = (EditText) shadowOf(dialog()).getView();
        assertEquals("+12025550187", field.getText().toString());
        // The appended suffix is saved exactly as typed, alongside the unchanged access number.
        field.append(",,4321");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("+12025550187,,4321", app.getPreference("accessNumberEdited"));
        assertTrue(access.isFinishing());
        // Pausing and resuming makes Settings read the saved preferences again.
        settings.pause().resume();
        // The cell's detail shows the unedited number and the country, one per line.
        assertEquals("+12025550187\nUS", ((CellButton) settings.get().findViewById(R.id.access_code_cell)).detailView.getText().toString());
    }
}
