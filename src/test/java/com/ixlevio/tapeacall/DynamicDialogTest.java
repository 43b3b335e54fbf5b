package com.ixlevio.tapeacall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlevio.dynamicdialog.DDActivity;
import com.ixlevio.dynamicdialog.DynamicDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class DynamicDialogTest extends Host {
    /**
     * Holds the started intent as a field because the waitFor lambda assigns it, and a lambda
     * cannot assign a local variable.
     */
    private Intent started;

    // A published dialog is downloaded on resume and DDActivity starts once.
    @Test
    public void publishedDialogIsDownloadedCheckedAndShownOnce() throws Exception {
        activate("+12025550111", false);
        server.publishDialog("news-1", "dialog.html");
        try {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            waitFor(() -> (started = shadowOf(app).getNextStartedActivity()) != null);
            assertEquals(DDActivity.class.getName(), started.getComponent().getClassName());
            // The published id "news-1" is saved as "news1.dynamicdialog", so the hyphen does not
            // appear in the file name.
            assertEquals("news1.dynamicdialog", started.getStringExtra("filename"));
            assertEquals(Files.readString(new File("stubs/data/dialog.html").toPath()),
                    Files.readString(new File(app.getFilesDir(), "news1.dynamicdialog").toPath()));
            // Resuming runs the check for a published dialog again. Idling and sleeping give a
            // second download time on its own thread, and no new start proves the dialog is shown
            // only once.
            main.pause().resume();
            idle(1000);
            Thread.sleep(500);
            idle(1000);
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            // Unpublishes the dialog so that later tests do not start DDActivity.
            server.publishDialog(null, null);
        }
    }

    // A download whose MD5 differs from the given hash is dropped.
    @Test
    public void dialogWithWrongHashIsRefused() throws Exception {
        String url = "http://" + server.url().replace("/api", "/files/dialog.html");
        // The given hash cannot match the MD5 of the served file.
        app.dynamicDialog.downloadDialog(url, DynamicDialog.HttpMethod.GET, "bad", "0123456789abcdef0123456789abcdef", app);
        // The refusal shows only as a log line, so the test waits for that line.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("invalid hash")));
        assertFalse(new File(app.getFilesDir(), "bad.dynamicdialog").exists());
        assertNull(app.dynamicDialog.availableDialogID);
    }

    // The url, popup and dismiss commands of a shown dialog.
    @Test
    public void dialogCommandsDismissOpenUrlAndPopup() throws Exception {
        Files.copy(new File("stubs/data/dialog.html").toPath(), new File(app.getFilesDir(), "d.dynamicdialog").toPath());
        DDActivity dd = Robolectric.buildActivity(DDActivity.class, new Intent(app, DDActivity.class).putExtra("filename", "d.dynamicdialog")).setup().get();
        // The WebView is the first child of the activity's root view inside the content frame.
        // This lookup depends on that nesting.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) dd.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The url parameter is percent-decoded before it is opened. Returning true means the
        // WebView consumed the link instead of loading it.
        assertTrue(client.shouldOverrideUrlLoading(web, "dynamicdialog://url?url=https%3A%2F%2Fwww.example.com%2F"));
        Intent open = shadowOf(dd).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.example.com/", open.getDataString());
        // Shows a popup with tag t1. Pressing a button reports the tag and a flag back to the page
        // through a javascript: URL.
        client.shouldOverrideUrlLoading(web, "dynamicdialog://popup?tag=t1&title=Question&cancel_button=No&action_button=Yes");
        // Runs the posted work so the popup is showing before it is answered.
        idle(0);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("javascript:DD_eventPopup('t1', false);", shadowOf(web).getLastLoadedUrl());
        assertFalse(dd.isFinishing());
        // The dismiss link finishes DDActivity.
        client.shouldOverrideUrlLoading(web, "dynamicdialog://dismiss");
        assertTrue(dd.isFinishing());
    }
}
