package com.ixlevio.tapeacall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BannerTest extends Host {
    // The config banner is cached under its file name, shown to an activated user, and opens its click URL.
    @Test
    public void configBannerIsCachedShownAndOpensClickUrl() throws Exception {
        activate("+12025550111", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View banner = main.findViewById(R.id.telapi_button);
        File cached = new File(app.getCacheDir(), "banner.png");
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) banner).getDrawable());
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/banner.png").toPath()), Files.readAllBytes(cached.toPath()));
        tap(banner);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.example.com/banner", open.getDataString());
    }
}
