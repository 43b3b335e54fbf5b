/*
 * Tests of smaller rules outside the screens: Translator fallbacks, the raw API request,
 * TapeACallSDK's mapping of API error codes onto handler callbacks and its settings cache,
 * IABManager purchase validation, tutorial number formatting, NumberPad, SwipeGestureDetector and
 * the app's phone-number helpers. A local HttpServer answers every path with whatever status and
 * body the test stored last, counts requests in hits and keeps the raw query. Each case must
 * therefore set status and body before it calls. Handler callbacks write into got, which sdkAnswer
 * clears before a call and waits on afterwards.
 */
package com.ixlevio.tapeacall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevio.tapeacall.helper.SwipeGestureDetector;
import com.ixlevio.tapeacall.sdk.TapeACallAPIError;
import com.ixlevio.tapeacall.sdk.TapeACallAPIRequest;
import com.ixlevio.tapeacall.sdk.TapeACallAPIRequestHandler;
import com.ixlevio.tapeacall.sdk.TapeACallSDK;
import com.ixlevio.tapeacall.view.NumberPad;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RulesTest extends Host {
    private HttpServer http;
    /**
     * The server thread reads status and body after the test thread writes them, hence volatile.
     */
    private volatile int status;
    private volatile String body;
    private volatile String query;
    /**
     * Counting requests lets a test tell a cached settings answer from a fetched one.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * StringBuffer synchronizes its methods, so appends from callbacks and reads by the test do
     * not interleave.
     */
    private final StringBuffer got = new StringBuffer();
    private TapeACallSDK.AccountSettings settings;

    @Before
    public void startHttp() throws Exception {
        // Port 0 lets the system pick a free port; host() reads the port back.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            hits.incrementAndGet();
            query = ex.getRequestURI().getRawQuery();
            byte[] bytes = body.getBytes();
            // With HttpServer, -1 means no response body and 0 would mean a chunked one, so an
            // empty body must be sent as -1.
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        http.start();
    }

    @After
    public void stopHttp() {
        http.stop(0);
    }

    private String host() {
        // No scheme here, because GETRequest and the SDK constructor take "http" as a separate
        // argument.
        return "127.0.0.1:" + http.getAddress().getPort() + "/api";
    }

    /**
     * Builds an API error body with the given code and the message "m".
     */
    private static String error(int code) {
        return "{\"error\":{\"code\":" + code + ",\"message\":\"m\"}}";
    }

    private String fetch(int status, String body) throws Exception {
        return fetch(status, body, new HashMap<>(), host());
    }

    /**
     * Either callback completes the future with a string the assertions compare; get waits at most
     * 5 seconds, so a request that never calls back fails with a TimeoutException instead of
     * hanging the test.
     */
    private String fetch(int status, String body, HashMap<String, String> params, String url) throws Exception {
        this.status = status;
        this.body = body;
        CompletableFuture<String> result = new CompletableFuture<>();
        TapeACallAPIRequest request = new TapeACallAPIRequest();
        request.GETRequest(params, new HashMap<>(), "http", url);
        request.connect(new TapeACallAPIRequestHandler() {
            public void onLoaded(JSONObject response, int httpCode) { result.complete("loaded " + httpCode); }
            public void onError(TapeACallAPIError e, int httpCode) { result.complete(e.getCode() + " " + e.getMessage()); }
        });
        return result.get(5, TimeUnit.SECONDS);
    }

    /**
     * Always answers 200, so only the body picks the outcome; got is cleared first and the method
     * returns as soon as any text has arrived.
     */
    private String sdkAnswer(String body, Runnable call) throws Exception {
        status = 200;
        this.body = body;
        got.setLength(0);
        call.run();
        waitFor(() -> got.length() > 0);
        return got.toString();
    }

    // Missing languages fall back to EN; placeholders filled or removed; *KEY* when missing.
    @Test
    public void translatorFallsBackToEnglishAndFillsPlaceholders() {
        Translator translator = new Translator(app);
        translator.setLanguage("pt_BR");
        // No table exists for pt_BR, so the language falls back to EN.
        assertEquals("EN", translator.language);
        assertEquals("Rate", translator.translate("RATE"));
        assertEquals("Remember \"Record\"", translator.translate("TUTORIAL_FINISHED_TITLE", "Record"));
        // One argument fills the placeholder and none leaves it empty; an unknown key comes back
        // wrapped in asterisks.
        assertEquals("Remember \"\"", translator.translate("TUTORIAL_FINISHED_TITLE"));
        assertEquals("*NO_SUCH_KEY*", translator.translate("NO_SUCH_KEY"));
    }

    // HTTP 401/503, corrupt JSON and API errors become errors; error code 0 is success; parameters join a query the URL holds.
    @Test
    public void apiRequestMapsStatusesBodiesAndErrorObjects() throws Exception {
        // Each result is the error code, a space, then the message: 401 and 503 add their own
        // message after the status in parentheses, and an API error puts its code in parentheses
        // and the server's message on a new line.
        assertEquals("401 (401) Session expired.", fetch(401, "{}"));
        assertEquals("503 (503) Service is unavailable.", fetch(503, "{}"));
        assertEquals("200 Corrupt response from server.", fetch(200, "<html>"));
        assertEquals("108 (API Error: 108)\nm", fetch(500, error(108)));
        // Error code 0 is not an error: the request reports loaded.
        assertEquals("loaded 200", fetch(200, error(0)));
        HashMap<String, String> params = new HashMap<>();
        params.put("command", "get_config");
        fetch(200, "{}", params, host() + "?lang=en");
        // The URL already holds lang=en, so the command is joined after it with &.
        assertEquals("lang=en&command=get_config", query);
    }

    // Each API error code reaches its handler call; settings are cached until they expire.
    @Test
    public void sdkMapsErrorCodesToHandlersAndCachesSettings() throws Exception {
        TapeACallSDK sdk = new TapeACallSDK(app, "http", host());
        // The handlers are inner classes of TapeACallSDK, hence sdk.new.
        TapeACallSDK.requestActivationCodeHandler request = sdk.new requestActivationCodeHandler() {
            public void onCodeSentViaUnknown(int length) { got.append("unknown"); }
            public void onCodeSentViaPhone(int length) { got.append("phone"); }
            public void onCodeSentViaSMS(int length) { got.append("sms"); }
            public void onInvalidPhoneNumber() { got.append("invalidNumber"); }
            public void onBypassWithActivationCode(String code) { got.append("bypass"); }
            public void onError(String message, int code) { got.append("error " + code); }
        };
        TapeACallSDK.postActivationCodeHandler post = sdk.new postActivationCodeHandler() {
            public void onActivated() { got.append("activated"); }
            public void onInvalidActivationCode() { got.append("invalidCode"); }
            public void onActivationAttemptsExceeded() { got.append("exceeded"); }
            public void onError(String message, int code) { got.append("error " + code); }
        };
        TapeACallSDK.getAccountSettingsHandler account = sdk.new getAccountSettingsHandler() {
            public void onAccountSettingsAvailable(TapeACallSDK.AccountSettings s) { settings = s; got.append("settings"); }
            public void onDeactivated() { got.append("deactivated"); }
            public void onError(String message, int code) { got.append("error " + code); }
        };
        TapeACallSDK.getInAppPurchaseProductIDHandler product = sdk.new getInAppPurchaseProductIDHandler() {
            public void onProductIDAvailable(String id) { got.append("product"); }
            public void onAlreadyPurchased() { got.append("purchased"); }
            public void onDeactivated() { got.append("deactivated"); }
            public void onError(String message, int code) { got.append("error " + code); }
        };
        TapeACallSDK.postInAppPurchaseHandler purchase = sdk.new postInAppPurchaseHandler() {
            public void onApproved(String id, String order) { got.append("approved"); }
            public void onDeclined(String message) { got.append("declined"); }
            public void onDeactivated() { got.append("deactivated"); }
            public void onError(String message, int code) { got.append("error " + code); }
        };
        assertEquals("invalidNumber", sdkAnswer(error(101), () -> sdk.requestActivationCode("+1", "US", request)));
        assertEquals("error 102", sdkAnswer(error(102), () -> sdk.requestActivationCode("+1", "US", request)));
        assertEquals("invalidCode", sdkAnswer(error(104), () -> sdk.postActivationCode("1", "+1", "US", post)));
        assertEquals("exceeded", sdkAnswer(error(105), () -> sdk.postActivationCode("1", "+1", "US", post)));
        // Storing an activation token makes the SDK count as activated; code 106 then deactivates
        // it, which isActivated confirms.
        app.getSharedPreferences("TapeACallSDK", Context.MODE_PRIVATE).edit().putString("activation_token", "t").commit();
        assertEquals("deactivated", sdkAnswer(error(106), () -> sdk.getAccountSettings(account)));
        assertFalse(sdk.isActivated());
        assertEquals("purchased", sdkAnswer(error(107), () -> sdk.getInAppPurchaseProductID(product)));
        assertEquals("declined", sdkAnswer(error(109), () -> sdk.postInAppPurchase("{}", "s", purchase)));
        int before = hits.get();
        // The first settings call fetches, and paid_lite "1" makes isPaid true. The second, whose
        // body has no settings, is answered from the cache, so hits rises by only one.
        assertEquals("settings", sdkAnswer("{\"settings\":{\"paid_lite\":\"1\"}}", () -> sdk.getAccountSettings(account)));
        assertTrue(settings.isPaid);
        assertEquals("settings", sdkAnswer("{}", () -> sdk.getAccountSettings(account)));
        assertEquals(before + 1, hits.get());
        settings.expires = new java.util.Date(System.currentTimeMillis() - 1);
        // With expires in the past the SDK fetches again, and the body without settings now ends
        // in error -1.
        assertEquals("error -1", sdkAnswer("{}", () -> sdk.getAccountSettings(account)));
        assertEquals(before + 2, hits.get());
    }

    // No RESPONSE_CODE is ignored, bad JSON is an error, good data is validated by the server.
    @Test
    public void validatePurchaseIgnoresRefusesOrLetsTheServerValidate() throws Exception {
        activate("+12025550111", false);
        IABManager iab = new IABManager(app);
        IABManager.IABPurchaseValidationHandler handler = iab.new IABPurchaseValidationHandler() {
            public void onPurchaseValdiated() { got.append("validated "); }
            public void onError(String message) { got.append("error "); }
        };
        String data = "{\"productId\":\"upgrade_full\",\"developerPayload\":\"p\",\"purchaseState\":0,\"orderId\":\"o1\"}";
        // The first intent has no RESPONSE_CODE and gets no callback at all; the second has a code
        // but corrupt data and gets the one error.
        iab.validatePurchase(new Intent().putExtra("INAPP_PURCHASE_DATA", data), handler);
        iab.validatePurchase(new Intent().putExtra("INAPP_PURCHASE_DATA", "{").putExtra("RESPONSE_CODE", 0), handler);
        assertEquals("error ", got.toString());
        iab.validatePurchase(new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("RESPONSE_CODE", 0), handler);
        waitFor(() -> got.toString().contains("validated"));
        // The pause lets any further callback arrive, so got must hold exactly one error then one
        // validation.
        Thread.sleep(300);
        assertEquals("error validated ", got.toString());
    }

    // Tutorial number punctuation by length.
    @Test
    public void tutorialFormatsNumbersByLength() {
        // Only built, not set up; formatNumber is called directly. Two digits stay as they are,
        // three gain a trailing dash, five become 555-55 and ten are fully punctuated.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).get();
        assertEquals("55", tutorial.formatNumber("55"));
        assertEquals("555-", tutorial.formatNumber("555"));
        assertEquals("555-55", tutorial.formatNumber("55555"));
        assertEquals("(555) 555-5555", tutorial.formatNumber("5555555555"));
    }

    // Keys append, backspace removes, input stops at 19 digits; a cancelled press ends as a release, untinted.
    @Test
    public void numberPadTypesBackspacesAndStopsAtNineteenDigits() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        screen.setContentView(R.layout.number_pad);
        // The number_pad layout's root view is the NumberPad itself.
        NumberPad pad = (NumberPad) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Traced through the assertion, b is backspace: on an empty field it does nothing, then 1
        // and 2 are typed, b removes the 2, and 3 gives "13".
        type(screen, "b12b3");
        assertEquals("13", pad.getInputString());
        assertEquals("13", ((TextView) pad.findViewById(R.id.text_field)).getText().toString());
        ImageView key = pad.findViewWithTag("k4");
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A cancelled press still counts as a release: 4 is appended and the key's tint is left
        // fully transparent.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertEquals(0, Color.alpha(((PorterDuffColorFilter) key.getColorFilter()).getColor()));
        assertEquals("134", pad.getInputString());
        type(screen, "b123456789012345678");
        // b removes the 4, leaving "13"; of the 18 digits typed only 17 fit before the 19-digit
        // limit, so the final 8 is dropped.
        assertEquals("1312345678901234567", pad.getInputString());
    }

    // A swipe needs over 45 px; direction follows the finger.
    @Test
    public void swipeNeedsMoreThan45PixelsAndGivesDirection() {
        SwipeGestureDetector swipe = new SwipeGestureDetector();
        // The detector is handed a null view. The press is at x = 100, so a move to 145 is exactly
        // 45 px and is not a swipe, while 160 is 60 px and is.
        swipe.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 0, 0));
        assertFalse(swipe.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 145, 0, 0)));
        assertFalse(swipe.swipeDetected());
        assertTrue(swipe.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 160, 0, 0)));
        assertTrue(swipe.swipeDetected());
        // Moving right gives -1; after a new press clears detection, moving left to 40 gives 1.
        assertEquals(-1, swipe.getSwipeDirection());
        swipe.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 0, 0));
        assertFalse(swipe.swipeDetected());
        swipe.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 0, 0));
        assertEquals(1, swipe.getSwipeDirection());
    }

    // Validity, E.164/international formatting, calling codes and regions of whole or partial numbers.
    @Test
    public void phoneNumberRules() {
        assertTrue(app.isPhoneNumberValid("(202) 555-0111"));
        assertFalse(app.isPhoneNumberValid("12345"));
        // A UK national number gains +44 and loses its leading 0.
        assertEquals("+442079460000", app.formatPhoneNumberE164ForCountry("020 7946 0000", "GB"));
        assertEquals("+1 202-555-0111", app.formatPhoneNumberInternationalForCountry("2025550111", "US"));
        // Input that cannot be parsed comes back unchanged.
        assertEquals("abc", app.formatPhoneNumberE164ForCountry("abc", "US"));
        assertEquals("+44", app.callingCodeForCountry("GB"));
        // +1 is shared by several regions, so the region comes from the rest of the number; a bare
        // +44 is still enough for GB.
        assertEquals("BS", app.countryCodeForPhoneNumber("+12423570000"));
        assertEquals("GB", app.countryCodeForPhoneNumber("+44"));
        assertEquals("", app.countryCodeForPhoneNumber(""));
    }
}
