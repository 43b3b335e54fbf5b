/*
 * Robolectric tests of RecordingsActivity against the test server: listing and playing downloaded
 * audio, passing a recording to the transcription checkout, saving labels, deleting, and showing
 * server errors. Each test activates a number, adds recordings with server.addRecording, then
 * reaches the screen as a user would through open(). The static helpers find the list, click a row
 * and wait for the play controls, and read the private mediaPlayer field. Checks that depend on
 * server replies go through waitFor instead of asserting at once.
 */
package com.ixlevio.tapeacall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class RecordingsTest extends Host {
    /**
     * A fresh MainActivity is built each call and the screen is started from the intent its play
     * button sends, so it gets the same extras as in use. The method returns only once the
     * progress bar is gone, which the tests take as the list having loaded.
     */
    private RecordingsActivity open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.play_button));
        Intent intent = shadowOf(main).getNextStartedActivity();
        RecordingsActivity activity = Robolectric.buildActivity(RecordingsActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return activity;
    }

    private static ListView list(RecordingsActivity activity) {
        return activity.findViewById(R.id.list_view);
    }

    /**
     * The row must already have a child view in the list, since the click uses getChildAt(row);
     * the wait ends when the play controls appear.
     */
    private static void play(RecordingsActivity activity, int row) throws Exception {
        ListView list = list(activity);
        list.performItemClick(list.getChildAt(row), row, 0);
        waitFor(() -> activity.findViewById(R.id.play_controls).getVisibility() == View.VISIBLE);
    }

    /**
     * Read through reflection on each call, because playing again can leave a different player in
     * the field, as the first test checks.
     */
    private static MediaPlayer player(RecordingsActivity activity) {
        return ReflectionHelpers.getField(activity, "mediaPlayer");
    }

    // The list shows both recordings; a tap downloads the audio into the cache once and plays it.
    @Test
    public void listsRecordingsAndPlaysDownloadedAudio() throws Exception {
        String token = activate("+12025550141", true);
        // addRecording returns the id that names the cached file, recording-<id>; durations are
        // given in seconds.
        String first = server.addRecording(token, "recording.wav", 125);
        server.addRecording(token, "recording.wav", 7);
        RecordingsActivity activity = open();
        String rows = describe(list(activity));
        // 125 s shows as 2:05 and 7 s as 0:07, and the 7 s recording, added last, comes first, so
        // row 1 is the first recording.
        assertTrue(rows, rows.matches("(?s).*duration_label: 0:07.*duration_label: 2:05.*"));
        assertEquals(2, app.recordingsCount);
        play(activity, 1);
        File file = new File(activity.getCacheDir(), "recording-" + first);
        // The cached copy must be as long as the stub file the server sends.
        assertEquals(new File("stubs/data/recording.wav").length(), file.length());
        assertTrue(player(activity).isPlaying());
        tap(activity.findViewById(R.id.play_pause_button));
        assertFalse(player(activity).isPlaying());
        // The cache is overwritten with 10 bytes; playing again must start a new player and leave
        // those 10 bytes alone, showing the audio is downloaded only once.
        Files.write(file.toPath(), new byte[10]);
        MediaPlayer before = player(activity);
        list(activity).performItemClick(list(activity).getChildAt(1), 1, 0);
        waitFor(() -> player(activity) != before && player(activity).isPlaying());
        assertEquals(10, file.length());
    }

    // Transcribe passes the recording's URL and the player's duration to the checkout page.
    @Test
    public void transcribeOpensCheckoutWithRecordingNumberAndMinutes() throws Exception {
        // Every data source reports 125000 ms, so the page gets audioLength=3: 125 s is two whole
        // minutes and part of a third.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        String token = activate("+12025550142", true);
        server.addRecording(token, "recording.wav", 125);
        RecordingsActivity activity = open();
        play(activity, 0);
        tap(activity.findViewById(R.id.share_button));
        // Item 1 of the share dialog is the transcription choice.
        shadowOf(dialog()).clickOnItem(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RevShareActivity.class.getName(), intent.getComponent().getClassName());
        // RevShareActivity is only built once account settings have loaded.
        waitFor(() -> app.accountSettings != null);
        RevShareActivity revShare = Robolectric.buildActivity(RevShareActivity.class, intent).setup().get();
        answer(AlertDialog.BUTTON_POSITIVE);
        // server.url() ends in /api; the recording is served from the same host's /files path, and
        // the page gets that URL encoded as a query value.
        String url = "http://" + server.url().replace("/api", "/files/recording.wav");
        assertEquals("https://www.rev.com/m/checkout?recordingUrl=" + URLEncoder.encode(url, "UTF-8")
                + "&audioLength=3&affiliateId=telap&mobileNumber=%2B12025550142",
                shadowOf(revShare).getNextStartedActivity().getDataString());
    }

    // A label is saved on the server and shown; a delete removes the recording and stops its playback.
    @Test
    public void labelIsSavedAndDeleteRemovesRecording() throws Exception {
        String token = activate("+12025550143", true);
        server.addRecording(token, "recording.wav", 125);
        server.addRecording(token, "recording.wav", 7);
        RecordingsActivity activity = open();
        ListView list = list(activity);
        tap(list.getChildAt(0).findViewById(R.id.label_button));
        ((EditText) shadowOf(dialog()).getView()).setText("Dentist");
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> describe(list).contains("label_button: Dentist"));
        // Refreshing reloads the list, so the label still showing means it was stored on the
        // server.
        tap(activity.findViewById(R.id.refresh_button));
        waitFor(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertTrue(describe(list).contains("label_button: Dentist"));
        play(activity, 0);
        // Row 0 is the one playing, so deleting it must also hide the play controls.
        tap(list.getChildAt(0).findViewById(R.id.delete_button));
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.play_controls).getVisibility());
        assertFalse(describe(list).contains("Dentist"));
        // A fresh screen loads one recording, so the delete reached the server.
        assertEquals(1, list(open()).getChildCount());
    }

    // An emptied list shows the message; acting on a recording gone from the server alerts the server's message.
    @Test
    public void emptyListShowsMessageAndServerErrorsAlert() throws Exception {
        String token = activate("+12025550144", true);
        server.addRecording(token, "recording.wav", 7);
        RecordingsActivity first = open();
        // Both screens load the same single recording; after the delete through the first, the
        // second still shows a row that no longer exists on the server.
        RecordingsActivity second = open();
        tap(list(first).getChildAt(0).findViewById(R.id.delete_button));
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> list(first).getChildCount() == 0);
        assertTrue(describe(first.findViewById(R.id.recordings_message)).contains("You have no recordings yet."));
        tap(list(second).getChildAt(0).findViewById(R.id.delete_button));
        answer(AlertDialog.BUTTON_POSITIVE);
        // The Dismiss button picks out the error alert from the confirm dialog just answered.
        waitFor(() -> dialog() != null && dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().equals("Dismiss"));
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("Unknown recording"));
        // The failed delete leaves the row in place.
        assertEquals(1, list(second).getChildCount());
    }
}
