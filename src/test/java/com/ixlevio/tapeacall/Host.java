package com.ixlevio.tapeacall;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevio.sixstars.SixStars;
import com.ixlevio.sixstars.SixStarsService;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubs.ApiServer;
import stubs.BillingService;

/**
 * The host's part, shared by the start (Launch) and the tests: what Android would do for the app
 * and Robolectric does not. It starts the API stand-in on 127.0.0.1 and points Constants at it,
 * binds SixStarsService's own binder and the billing stand-in for their intents, gives MediaPlayer
 * media info, grants the manifest's permissions and sets the SIM country. The app's own classes are
 * created by the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    protected static ApiServer server;
    protected AppController app;
    protected BillingService billing;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs before Robolectric creates the Application, so Constants reads these.
        if (server == null) {
            server = new ApiServer();
            server.start();
            System.setProperty("tapeacall.api.protocol", "http");
            System.setProperty("tapeacall.api.url", server.url());
        }
    }

    @Before
    public void setUpHost() {
        app = (AppController) RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(permission.INTERNET, permission.CALL_PHONE, permission.VIBRATE,
                permission.READ_PHONE_STATE, "com.android.vending.BILLING");
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SixStarsService.class),
                new ComponentName(app, SixStarsService.class), Robolectric.setupService(SixStarsService.class).onBind(null));
        billing = new BillingService(app);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), billing);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
    }

    @After
    public void tearDownHost() {
        // SixStars and LocalBroadcastManager are process-wide singletons; each test's process
        // starts with new ones, without the receivers of the last test's screens.
        ReflectionHelpers.setStaticField(SixStars.class, "mInstance", new SixStars());
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * A returning user: the account's token is stored and the app's process starts again.
     */
    protected String activate(String phoneNumber, boolean paid) {
        String token = server.createAccount(phoneNumber, paid);
        app.getSharedPreferences("TapeACallSDK", Context.MODE_PRIVATE).edit().putString("activation_token", token).commit();
        app.onCreate();
        return token;
    }

    /**
     * Runs the main looper, and the clock in small steps, until the condition holds; requests run
     * on real threads.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    protected static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses and releases the number pad's keys: digits, or "b" for backspace.
     */
    protected static void type(Activity activity, String keys) {
        for (char key : keys.toCharArray()) {
            View button = activity.getWindow().getDecorView().findViewWithTag(key == 'b' ? "kbs" : "k" + key);
            long now = SystemClock.uptimeMillis();
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /**
     * Presses a button of the showing dialog (AlertDialog.BUTTON_POSITIVE, …).
     */
    protected static void answer(int which) {
        tap(dialog().getButton(which));
    }

    /**
     * The visible texts and controls of a view tree, in order, one a line.
     */
    protected static String describe(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0 || hint != null) {
                out.append(view.getClass().getSimpleName()).append(' ').append(id).append(": ")
                        .append(text.length() > 0 ? text : "(" + hint + ")").append('\n');
            }
        } else if (view instanceof ImageView && (view.isClickable() || !id.isEmpty())) {
            out.append(view.getClass().getSimpleName()).append(' ').append(id.isEmpty() ? view.getTag() : id).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
