/*
 * Loads the first page of recordings into a list, stores its size in AppController.recordingsCount
 * and shows a message when the list is empty. A tap downloads the recording's audio into a cache
 * file under a temporary name, renames it when done, and plays it with one MediaPlayer at a time.
 * The field playing decides whether a finished download still starts the player. SDK callbacks may
 * arrive off the main thread, so UI changes are posted with runOnUiThread, and any request that
 * reports deactivation hands over to AppController.deactivate. A main-looper runnable moves the
 * seek bar every 250 ms while audio plays, and releasePlayer stops it.
 */
package com.ixlevio.tapeacall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlevio.tapeacall.helper.DownloadFile;
import com.ixlevio.tapeacall.helper.DownloadFileHandler;
import com.ixlevio.tapeacall.sdk.Recording;
import com.ixlevio.tapeacall.sdk.TapeACallSDK;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the user's recordings. Tapping a row downloads its audio into the cache folder (once) and
 * plays it; a row's label and delete buttons, and the player's share button, act on a recording.
 */
public class RecordingsActivity extends Activity {
    /**
     * Runs updateSeekBar on the main thread, whichever thread posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Translator translator;
    private TapeACallSDK sdk;
    private ProgressBar progressBar;
    private TextView messageView;
    private View playControls;
    private ImageButton playPauseButton;
    private SeekBar seekBar;
    private ArrayAdapter<Recording> adapter;
    /**
     * Null while no audio is prepared, and releasePlayer resets it to null.
     */
    private MediaPlayer mediaPlayer;
    // The recording in the player, or the one last tapped while it downloads.
    private Recording playing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_recordings);
        translator = AppController.singleton.Translator;
        sdk = AppController.singleton.TapeACallSDK;
        ((TextView) findViewById(R.id.title_text)).setText(translator.translate("RECORDINGS"));
        progressBar = findViewById(R.id.progress_bar);
        messageView = findViewById(R.id.recordings_message);
        messageView.setText(translator.translate("NO_RECORDINGS"));
        playControls = findViewById(R.id.play_controls);
        playPauseButton = findViewById(R.id.play_pause_button);
        seekBar = findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // fromUser skips changes made by updateSeekBar, so only the user's drags seek.
                // Progress is in milliseconds, because the maximum is the player's duration.
                if (fromUser && mediaPlayer != null) {
                    mediaPlayer.seekTo(progress);
                }
            }

            public void onStartTrackingTouch(SeekBar bar) {
            }

            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // Starts empty, and loadRecordings fills it.
        adapter = new ArrayAdapter<Recording>(this, R.layout.listview_recording_row, new ArrayList<Recording>()) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null) {
                    row = getLayoutInflater().inflate(R.layout.listview_recording_row, parent, false);
                }
                Recording recording = getItem(position);
                TextView label = row.findViewById(R.id.label_button);
                label.setText(recording.getPreferredLabel());
                // labelPressed and deletePressed read the recording back from the tag of the view
                // they receive, because recycled rows change recording.
                label.setTag(recording);
                row.findViewById(R.id.delete_button).setTag(recording);
                ((TextView) row.findViewById(R.id.sub_label)).setText(recording.getFormattedDate());
                ((TextView) row.findViewById(R.id.duration_label)).setText(
                        String.format(Locale.US, "%d:%02d", recording.duration / 60, recording.duration % 60));
                ProgressBar download = row.findViewById(R.id.download_progress_bar);
                // Visibility is set both ways because recycled rows may come from a downloading
                // recording.
                download.setVisibility(recording.isDownloading ? View.VISIBLE : View.GONE);
                download.setProgress(recording.downloadProgress);
                return row;
            }
        };
        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(adapter.getItem(position));
            }
        });
        loadRecordings();
    }

    private void loadRecordings() {
        progressBar.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);
        // Only page 1 is requested, and the page and pageCount values are not used.
        sdk.getRecordings(1, sdk.new getRecordingsHandler() {
            @Override
            public void onRecordingsAvailable(final ArrayList<Recording> recordings, int page, int pageCount) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        AppController.singleton.recordingsCount = recordings.size();
                        // Clearing before adding makes a refresh replace the list rather than
                        // append to it.
                        adapter.clear();
                        adapter.addAll(recordings);
                        showList();
                    }
                });
            }

            @Override
            public void onDeactivated() {
                AppController.singleton.deactivate(RecordingsActivity.this);
            }

            @Override
            public void onError(String message, int code) {
                // showError posts to the UI thread itself, so it can be called straight from the
                // callback.
                showError(message);
            }
        });
    }

    private void showList() {
        progressBar.setVisibility(View.GONE);
        // The no-recordings message appears only when the adapter holds nothing.
        messageView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * May be called from a worker thread.
     */
    private void showError(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                // showList hides the spinner before the alert appears.
                showList();
                AppController.singleton.createErrorAlert(RecordingsActivity.this, translator.translate("ERROR"), message).show();
            }
        });
    }

    private File file(Recording recording) {
        // The cache name comes from the recording's ID, so ID 42 gives "recording-42".
        return new File(getCacheDir(), "recording-" + recording.id);
    }

    /**
     * The audio is downloaded under a temporary name, so a file under the final name is complete.
     */
    private void play(final Recording recording) {
        // Set before any check, so the latest tap wins: a download for an earlier tap finishes
        // without starting the player.
        playing = recording;
        if (file(recording).exists()) {
            startPlayer(recording);
            return;
        }
        // A second tap during a download starts no second download, but it has already made this
        // recording the one to play.
        if (recording.isDownloading) {
            return;
        }
        recording.isDownloading = true;
        recording.downloadProgress = 0;
        adapter.notifyDataSetChanged();
        // Downloads to "recording-42.part" for ID 42, so the final name exists only once the
        // download is complete.
        final File part = new File(getCacheDir(), "recording-" + recording.id + ".part");
        new DownloadFile(part, recording.URL, new DownloadFileHandler() {
            public void onError(String message) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Clearing the flag lets a later tap try the download again.
                        recording.isDownloading = false;
                        adapter.notifyDataSetChanged();
                    }
                });
                showError(message);
            }

            public void onFileDownloaded(File f, String url) {
                // The rename gives the file the name that play and startPlayer check.
                part.renameTo(file(recording));
                runOnUiThread(new Runnable() {
                    public void run() {
                        recording.isDownloading = false;
                        adapter.notifyDataSetChanged();
                        // Starts playback only if no other recording was tapped since and the
                        // screen still exists.
                        if (playing == recording && !isDestroyed()) {
                            startPlayer(recording);
                        }
                    }
                });
            }

            public void onFileProgressUpdate(int value) {
                recording.downloadProgress = value;
                adapter.notifyDataSetChanged();
            }
        }).execute();
    }

    private void startPlayer(Recording recording) {
        // Frees any earlier player, so only one recording plays at a time.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(file(recording).getPath());
            // prepare runs synchronously, which a local file allows.
            mediaPlayer.prepare();
        } catch (IOException e) {
            // A failed setup leaves no player behind, and mediaPlayer is null again.
            releasePlayer();
            showError(e.getLocalizedMessage());
            return;
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // At the end only the icon changes. updateSeekBar stops by itself because
                // isPlaying turns false.
                playPauseButton.setImageResource(R.drawable.play_icon);
            }
        });
        // Uses milliseconds, the same unit as getCurrentPosition, so progress and position match.
        seekBar.setMax(mediaPlayer.getDuration());
        playControls.setVisibility(View.VISIBLE);
        resume();
    }

    private void resume() {
        mediaPlayer.start();
        playPauseButton.setImageResource(R.drawable.pause_icon);
        // Starts the seek-bar loop, which reschedules itself.
        handler.post(updateSeekBar);
    }

    private final Runnable updateSeekBar = new Runnable() {
        public void run() {
            if (mediaPlayer != null) {
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
                if (mediaPlayer.isPlaying()) {
                    // Reposts every 250 ms only while playing, so a pause ends the loop after one
                    // last update.
                    handler.postDelayed(this, 250);
                }
            }
        }
    };

    private void releasePlayer() {
        // Removing pending ticks first ends the loop before the player goes away.
        handler.removeCallbacks(updateSeekBar);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void playPausePressed(View v) {
        // Toggles the current player. resume also restarts the seek-bar loop that pausing ended.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playPauseButton.setImageResource(R.drawable.play_icon);
        } else {
            resume();
        }
    }

    public void labelPressed(View v) {
        final Recording recording = (Recording) v.getTag();
        final EditText labelField = new EditText(this);
        labelField.setText(recording.label);
        new AlertDialog.Builder(this)
                .setTitle(translator.translate("LABEL"))
                .setView(labelField)
                .setPositiveButton(translator.translate("SAVE"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The label the server returns in onLabeled is shown, rather than the
                        // typed text.
                        sdk.labelRecording(labelField.getText().toString(), recording.id, sdk.new labelRecordingHandler() {
                            @Override
                            public void onLabeled(String id, final String label) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        recording.label = label;
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override
                            public void onDeactivated() {
                                AppController.singleton.deactivate(RecordingsActivity.this);
                            }

                            @Override
                            public void onError(String message, int code) {
                                showError(message);
                            }
                        });
                    }
                })
                .setNegativeButton(translator.translate("CANCEL"), null)
                .show();
    }

    public void deletePressed(View v) {
        final Recording recording = (Recording) v.getTag();
        new AlertDialog.Builder(this)
                .setTitle(translator.translate("DELETE_RECORDING"))
                .setPositiveButton(translator.translate("DELETE"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sdk.deleteRecording(recording.id, sdk.new deleteRecordingHandler() {
                            @Override
                            public void onDeleted(String id) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Deleting the recording in the player also stops playback
                                        // and hides the controls.
                                        if (playing == recording) {
                                            releasePlayer();
                                            playing = null;
                                            playControls.setVisibility(View.GONE);
                                        }
                                        // Removes the cached audio. If none was downloaded, delete
                                        // simply returns false.
                                        file(recording).delete();
                                        adapter.remove(recording);
                                        showList();
                                    }
                                });
                            }

                            @Override
                            public void onDeactivated() {
                                AppController.singleton.deactivate(RecordingsActivity.this);
                            }

                            @Override
                            public void onError(String message, int code) {
                                showError(message);
                            }
                        });
                    }
                })
                .setNegativeButton(translator.translate("CANCEL"), null)
                .show();
    }

    /**
     * Shares the recording in the player: its share link, or a transcription through Rev.
     */
    public void sharePressed(View v) {
        // The recording and duration are taken when the button is pressed, so the later choice
        // uses them even if playback changes meanwhile.
        final Recording recording = playing;
        final int duration = mediaPlayer.getDuration();
        new AlertDialog.Builder(this)
                .setTitle(translator.translate("SHARE"))
                .setItems(new String[]{translator.translate("SHARE_LINK"), translator.translate("TRANSCRIBE")}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 shares the recording's share URL as text. Item 1 opens
                        // RevShareActivity with its audio URL and its duration in milliseconds.
                        if (which == 0) {
                            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, recording.shareURL);
                            startActivity(Intent.createChooser(send, translator.translate("SHARE")));
                        } else {
                            startActivity(new Intent(RecordingsActivity.this, RevShareActivity.class)
                                    .putExtra("recording_url", recording.URL).putExtra("recording_duration", duration));
                        }
                    }
                })
                .setNegativeButton(translator.translate("CANCEL"), null)
                .show();
    }

    public void refreshPressed(View v) {
        // Reloads page 1, which replaces the current list.
        loadRecordings();
    }

    public void backPressed(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the seek-bar loop and frees the player when the screen is destroyed.
        releasePlayer();
    }
}
