/*
 * Walks TutorialActivity through its pages with next, previous and swipe gestures, reading the
 * current page from the indicator dots. The tutorial is reached as a user would reach it: main,
 * then settings, then tutorial, each activity built from the intent the one before it started.
 * After every move, shown() checks the page index and the timing of the navigation buttons. Five
 * pages are expected: next on the last page opens the closing alert.
 */
package com.ixlevio.tapeacall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TutorialTest extends Host {
    private TutorialActivity tutorial;

    /**
     * Returns the index of the dot whose drawable came from page_indicator_selected. It returns -1
     * when none is selected, so the assert fails instead of throwing.
     */
    private int page() {
        ViewGroup dots = tutorial.findViewById(R.id.page_indicator);
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.page_indicator_selected) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The next button must still be invisible right after a page change and visible after 20 s of
     * idle clock, so the first check has to come before the idle. The previous button is shown on
     * every page but page 0.
     */
    private void shown(int page) {
        assertEquals(page, page());
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.next_button).getVisibility());
        idle(20000);
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.next_button).getVisibility());
        assertEquals(page > 0 ? View.VISIBLE : View.INVISIBLE, tutorial.findViewById(R.id.previous_button).getVisibility());
    }

    /**
     * Down, move and up share one timestamp at y=100. From 200 to 150 is a 50 px leftward swipe,
     * which goes forward; 150 to 200 goes back. idle(0) runs what the gesture posted.
     */
    private void swipe(float from, float to) {
        View layout = tutorial.findViewById(R.id.main_layout);
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, to, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to, 100, 0));
        idle(0);
    }

    @Test // next, previous and swipes move through the pages with the indicator; the last ends in the alert
    public void pagesFollowNavigationToTheClosingAlert() throws Exception {
        activate("+12025550151", true);
        waitFor(() -> app.accountSettings != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the main screen settles first: its banner's animation would run the clock on under the tutorial
        waitFor(() -> main.findViewById(R.id.telapi_button).getVisibility() == View.VISIBLE);
        tap(main.findViewById(R.id.settings_button));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        tap((View) settings.findViewById(R.id.tutorial_button_label).getParent());
        tutorial = Robolectric.buildActivity(TutorialActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        shown(0);
        tap(tutorial.findViewById(R.id.next_button));
        shown(1);
        swipe(200, 150);
        shown(2);
        swipe(150, 200);
        shown(1);
        tap(tutorial.findViewById(R.id.previous_button));
        shown(0);
        // From page 0, four taps on next reach pages 1 to 4, and page 4 is the last.
        for (int page = 1; page < 5; page++) {
            tap(tutorial.findViewById(R.id.next_button));
            shown(page);
        }
        tap(tutorial.findViewById(R.id.next_button));
        // The expected title is TUTORIAL_FINISHED_TITLE translated with the translation of
        // ANDROID_MERGE as its argument.
        assertEquals(app.Translator.translate("TUTORIAL_FINISHED_TITLE", app.Translator.translate("ANDROID_MERGE")),
                shadowOf(dialog()).getTitle().toString());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.play_button).getVisibility());
    }
}
