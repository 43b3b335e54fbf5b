package com.ixlevio.tapeacall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class UpgradeTest extends Host {
    private ActivityController<MainActivity> main;
    private UpgradeActivity upgrade;

    /**
     * ready decides when the main screen is built: app.iapDetails for a purchase, app.billingError
     * for a failed setup.
     */
    private String openUpgrade(String phone, Callable<Boolean> ready) throws Exception {
        String token = activate(phone, false);
        waitFor(ready);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        tap(main.get().findViewById(R.id.upgrade_button));
        // Pausing main leaves it in the state it would be in behind the upgrade screen, so it can
        // later take newIntent and then resume.
        main.pause();
        upgrade = Robolectric.buildActivity(UpgradeActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        return token;
    }

    /**
     * Waits for the dialog, compares its title with the translated key and closes it with the
     * negative button.
     */
    private void assertAlert(String titleKey) throws Exception {
        waitFor(() -> dialog() != null);
        assertEquals(app.Translator.translate(titleKey), shadowOf(dialog()).getTitle().toString());
        answer(AlertDialog.BUTTON_NEGATIVE);
    }

    private Intent thanked(String token) throws Exception {
        assertAlert("THANK_YOU");
        String reply = new Scanner(new URL("http://" + server.url() + "?command=get_account_settings&activation_token=" + token)
                .openStream()).useDelimiter("\\A").next();
        // paid_lite reads "1" only after the server has accepted the purchase data.
        assertTrue(reply, reply.contains("\"paid_lite\":\"1\""));
        Intent home = shadowOf(upgrade).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        return home;
    }

    @Test // the store's purchase result is validated by the server; the main screen then drops Upgrade
    public void purchaseIsValidatedAndUnlocks() throws Exception {
        String token = openUpgrade("+12025550141", () -> app.iapDetails != null);
        // The purchase is started through an intent sender for result, which the shadow records
        // along with its request code.
        ShadowActivity.IntentSenderRequest buy = shadowOf(upgrade).getLastIntentSenderRequest();
        assertEquals(IABManager.BILLING_REQUEST_CODE, buy.requestCode);
        // completePurchase marks the SKU owned and returns the data and signature extras, which
        // are fed back to the screen as a RESULT_OK activity result.
        shadowOf(upgrade).callOnActivityResult(buy.requestCode, Activity.RESULT_OK, billing.completePurchase());
        main.newIntent(thanked(token)).resume();
        assertEquals(View.GONE, main.get().findViewById(R.id.upgrade_button).getVisibility());
        assertEquals(View.GONE, main.get().findViewById(R.id.demo_text).getVisibility());
    }

    @Test // a product the store already owns (7) is restored and validated
    public void ownedProductIsRestored() throws Exception {
        // The product is bought before the account exists. When the upgrade screen later asks to
        // buy it, getBuyIntent answers 7, so the screen takes the restore path instead.
        billing.getBuyIntent(3, app.getPackageName(), server.productId, "inapp", "earlier");
        billing.completePurchase();
        thanked(openUpgrade("+12025550142", () -> app.iapDetails != null));
    }

    @Test // without a billing service the screen alerts and closes
    public void failedBillingSetupAlertsAndCloses() throws Exception {
        // The billing bind intent is mapped to a null service, so billing setup fails and the app
        // sets billingError.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), null);
        openUpgrade("+12025550143", () -> app.billingError != null);
        assertAlert("PURCHASE_FAILED");
        assertTrue(upgrade.isFinishing());
    }
}
