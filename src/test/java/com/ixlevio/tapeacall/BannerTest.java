/*
 * Checks the banner named in the downloaded config. MainActivity shows it to an activated user,
 * caches its bytes under the config's file name in the cache directory, and opens its click URL
 * when it is tapped. A failed download leaves no cached file, so the next application start
 * downloads the banner again. Both tests compare the cached file byte for byte with the server's
 * copy in stubs/data.
 */
package com.ixlevio.tapeacall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BannerTest extends Host {
    // The config banner is cached under its file name, shown to an activated user, and opens its click URL.
    @Test
    public void configBannerIsCachedShownAndOpensClickUrl() throws Exception {
        activate("+12025550111", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View banner = main.findViewById(R.id.telapi_button);
        File cached = new File(app.getCacheDir(), "banner.png");
        // The banner is downloaded on a background thread, so the view only becomes visible after
        // waitFor has run the looper.
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) banner).getDrawable());
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/banner.png").toPath()), Files.readAllBytes(cached.toPath()));
        tap(banner);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.example.com/banner", open.getDataString());
    }

    // A failed banner download leaves nothing in the cache, so the next start downloads the banner and shows it.
    @Test
    public void failedDownloadIsFetchedAgainOnTheNextStart() throws Exception {
        File cached = new File(app.getCacheDir(), "banner.png");
        // The "config-downloaded" local broadcast counts this latch down, so the screen is only
        // built once the config is known.
        CountDownLatch config = new CountDownLatch(1);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                config.countDown();
            }
        }, new IntentFilter("config-downloaded"));
        // The server refuses this file until the finally block clears the set. Clearing it even
        // when an assertion fails keeps later tests from seeing the banner missing.
        server.unavailableFiles.add("banner.png");
        try {
            activate("+12025550112", false);
            waitFor(() -> config.getCount() == 0);
            // The config is known, so onCreate queues the banner's DownloadFile on AsyncTask's
            // serial executor; a task queued behind it runs once the download has failed.
            ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
            CountDownLatch failed = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(failed::countDown);
            // The no-op task can run only after the banner download ahead of it in the serial
            // queue has finished and failed. It is given at most 10 seconds.
            assertTrue(failed.await(10, TimeUnit.SECONDS));
            assertEquals(View.GONE, first.get().findViewById(R.id.telapi_button).getVisibility());
            // A failed download must leave no partial file behind, since a cached file would be
            // used instead of being fetched again.
            assertFalse(cached.exists());
            first.pause().stop().destroy();
        } finally {
            server.unavailableFiles.clear();
        }
        // Runs the application's start again, as a new process would, before building a fresh
        // screen.
        app.onCreate();
        ImageView banner = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.telapi_button);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertNotNull(banner.getDrawable());
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/banner.png").toPath()), Files.readAllBytes(cached.toPath()));
    }
}
