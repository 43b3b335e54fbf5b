package com.ixlevio.tapeacall;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends Host {
    @Test // an unpaid account's main screen has the demo text, Upgrade and the billing stand-in's price
    public void unpaidAccountSeesDemoTextUpgradeAndPrice() throws Exception {
        activate("+12025550111", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView price = main.findViewById(R.id.upgrade_price);
        waitFor(() -> price.getVisibility() == View.VISIBLE);
        assertEquals(billing.price, price.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.upgrade_button).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.demo_text).getVisibility());
    }

    @Test // a paid account's main screen has Play but neither the demo text nor Upgrade
    public void paidAccountSeesNoDemoOrUpgrade() throws Exception {
        activate("+12025550112", true);
        waitFor(() -> app.accountSettings != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.play_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.upgrade_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.demo_text).getVisibility());
    }
}
