/*
 * Robolectric tests of the floating rating button that SixStars shows, reading its service's
 * private state (mIsShowing, mButton, mParams, screen sizes) by reflection. Gestures are fed
 * straight into the button's dispatchTouchEvent and the looper is idled after each one, so every
 * assertion sees what the gesture posted. The first test reaches the button through a recording
 * threshold lowered on the test server, rates through the store dialog, then shows the button
 * again and drags it onto delete. The second checks that presses end running animations and that
 * Rate with nothing to open the store leaves the version unrated.
 */
package com.ixlevio.tapeacall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.ixlevio.sixstars.SixStars;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class RatingTest extends Host {
    /**
     * Uses Robolectric's ReflectionHelpers, so the name must match the private field exactly;
     * renaming a field in the SixStars service breaks these tests at run time, not at compile
     * time.
     */
    private static Object field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    /**
     * Down time and event time are the same, so a press and release with nothing between them
     * count as a tap; the drags below sleep between down and move to separate them. idle(0) runs
     * whatever the event posted before the caller checks anything.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle(0);
    }

    /**
     * Follows the intent the play button sends, so the recordings screen starts as it does in use,
     * and waits until its progress bar is gone. Main is then paused and resumed, and the first
     * test shows that this resume is the point where the button appears once enough recordings
     * have loaded.
     */
    private static void viewRecordings(ActivityController<MainActivity> main) throws Exception {
        tap(main.get().findViewById(R.id.play_button));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        RecordingsActivity recordings = Robolectric.buildActivity(RecordingsActivity.class, intent).setup().get();
        waitFor(() -> recordings.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        main.pause().resume();
        idle(100);
    }

    // Shown once the recordings screen has loaded the configured count; press, rate opens the store and the button stays
    // hidden after a resume; shown again, a drag onto delete hides it.
    @Test
    public void buttonDueAfterRecordingsRatesAndDeletes() throws Exception {
        // The lowered count of 2 is only needed while activating, since the app copies it into
        // settingRatingPromptRecordings; the finally puts 3 back even if activation fails, so
        // later activations see the usual value.
        server.ratingPromptRecordings = 2;
        String token;
        try {
            token = activate("+12025550111", false);
            waitFor(() -> app.TapeACallSDK.settingRatingPromptRecordings == 2);
        } finally {
            server.ratingPromptRecordings = 3;
        }
        SixStars stars = SixStars.getInstance();
        server.addRecording(token, "recording.wav", 5);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        viewRecordings(main);
        // After one recording has loaded, the count of 2 is not reached and the button stays
        // hidden.
        assertFalse((Boolean) field(field(stars, "mService"), "mIsShowing"));
        server.addRecording(token, "recording.wav", 5);
        viewRecordings(main);
        Object service = field(stars, "mService");
        // A second recording reaches the count, so this resume shows the button.
        assertTrue((Boolean) field(service, "mIsShowing"));
        View button = (View) field(service, "mButton");
        // Down and up at the same point with no pause is a tap, which opens the rate dialog
        // checked next.
        touch(button, MotionEvent.ACTION_DOWN, 0, 0);
        touch(button, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(app.Translator.translate("RATE_TITLE"), shadowOf(dialog()).getTitle().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent rate = shadowOf(main.get()).getNextStartedActivity();
        // The positive answer starts a view intent for this app's own store page.
        assertEquals("market://details?id=com.ixlevio.tapeacall", rate.getDataString());
        main.pause().resume();
        idle(100);
        // Once rated, a resume no longer brings the button back.
        assertFalse((Boolean) field(service, "mIsShowing"));
        // display() shows the button again without the threshold; mButton is read again because
        // the earlier reference need not be the view now on screen.
        stars.display();
        idle(100);
        button = (View) field(service, "mButton");
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) button.getLayoutParams();
        // The drop point is centred horizontally and sits above the close button by 50 px plus
        // half the button's height. Every term is an int, so the division truncates: a 1080 px
        // wide screen and a 101 px wide button give 540 - 50 = 490.
        float x = (Integer) field(service, "mScreenWidth") / 2 - button.getWidth() / 2;
        float y = (Integer) field(service, "mScreenHeight") - ((View) field(service, "mCloseButton")).getHeight() - 50 - button.getHeight() / 2;
        touch(button, MotionEvent.ACTION_DOWN, at.x, at.y);
        Thread.sleep(350);
        touch(button, MotionEvent.ACTION_MOVE, x, y);
        touch(button, MotionEvent.ACTION_UP, x, y);
        // Dropping on delete marks the button deleted and hides it, and after that display()
        // creates no button, so mButton stays null.
        assertTrue(stars.hasBeenDeleted());
        assertFalse((Boolean) field(service, "mIsShowing"));
        stars.display();
        assertNull(field(service, "mButton"));
    }

    // A quick press ends at full size with no scale left running; a touch stops the running snap, so the button stays
    // under the finger; Rate without a store app keeps the app running and the version unrated.
    @Test
    public void touchesStopRunningAnimationsAndRateNeedsNoStore() throws Exception {
        activate("+12025550112", false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SixStars stars = SixStars.getInstance();
        // display() shows the button directly, without the recordings count of the first test.
        stars.display();
        idle(100);
        Object service = field(stars, "mService");
        View button = (View) field(service, "mButton");
        // mParams is the object the button's position is held in, so at.x and at.y change as the
        // button moves; heldX and heldY copy them where a snapshot is needed.
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) field(service, "mParams");
        touch(button, MotionEvent.ACTION_DOWN, at.x, at.y);
        touch(button, MotionEvent.ACTION_UP, at.x, at.y);
        // The long idle lets a scale animation run out, so scale 1 with no scaling running means
        // the press ended at full size.
        idle(1000);
        assertFalse(stars.getButtonDrawable().isScaling());
        assertEquals(1f, stars.getButtonDrawable().getScale(), 0f);
        // The negative answer dismisses the rate dialog the tap opened, so the later tap opens a
        // fresh one.
        answer(AlertDialog.BUTTON_NEGATIVE);
        // the middle of the screen, away from every anchor and from delete
        float x = ((Integer) field(service, "mScreenWidth") - button.getWidth()) / 2;
        // For a 1920 px high screen and a 100 px high button, y = (1920 - 200) / 2 = 860, well
        // clear of the delete area at the bottom.
        float y = ((Integer) field(service, "mScreenHeight") - 2 * button.getHeight()) / 2;
        touch(button, MotionEvent.ACTION_DOWN, at.x, at.y);
        Thread.sleep(350);
        touch(button, MotionEvent.ACTION_MOVE, x, y);
        touch(button, MotionEvent.ACTION_UP, x, y);
        // The drop leaves the button snapping toward an anchor; the position is copied now, and
        // the press that follows must hold it there through a full second of idling.
        int heldX = at.x, heldY = at.y;
        touch(button, MotionEvent.ACTION_DOWN, x, y);
        idle(1000);
        assertEquals(heldX + "," + heldY, at.x + "," + at.y);
        touch(button, MotionEvent.ACTION_UP, x, y);
        // Robolectric now throws when a started intent has no activity to handle it, as on a
        // device with no store app.
        shadowOf(app).checkActivities(true);
        answer(AlertDialog.BUTTON_POSITIVE);
        // The failed start must not count as a rating, yet the button is still hidden.
        assertFalse(stars.hasRatedCurrentVersion());
        assertFalse((Boolean) field(service, "mIsShowing"));
    }
}
