package com.ixlevio.tapeacall;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: runs the app under Robolectric against the stand-ins and prints what its first screen
 * shows. Run with `mvn -B test -Dtest=Launch`; not part of the default test run.
 */
public class Launch extends Host {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        waitFor(() -> dialog() != null);
        System.out.println("=== " + activity.getTitle() + ": " + launcher.getSimpleName() + " ===");
        System.out.print(describe(activity.getWindow().getDecorView()));
        System.out.println("=== dialog ===");
        System.out.print(describe(dialog().getWindow().getDecorView()));
    }
}
