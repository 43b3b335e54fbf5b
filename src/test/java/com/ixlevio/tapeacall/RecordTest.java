/*
 * Robolectric tests of MainActivity's record button and call indicator for an activated number.
 * The record button opens the access-number list while no number is saved, and once preferences
 * hold one it starts an ACTION_CALL whose data is the accessNumberEdited value, pauses and
 * extension included. The call indicator follows the TelephonyManager call state, which is read at
 * setup and again on resume.
 */
package com.ixlevio.tapeacall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

public class RecordTest extends Host {
    @Test // Record opens the access numbers while none is saved, then dials the saved number to dial
    public void recordOpensAccessNumbersOrDials() throws Exception {
        activate("+12025550127", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.record_button));
        assertEquals(AccessNumbersActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // commit() writes synchronously, so the next tap already sees both keys; the dialled data
        // matches accessNumberEdited rather than accessNumber.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("accessNumber", "+12025550187")
                .putString("accessNumberEdited", "+12025550187,,4321").commit();
        tap(main.findViewById(R.id.record_button));
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+12025550187,,4321", call.getDataString());
    }

    @Test // the call indicator shows while a call is on and hides once it ends
    public void callIndicatorFollowsCallState() throws Exception {
        activate("+12025550128", false);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // The call state is set before the activity is built, so setup already sees the phone off
        // hook.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        TextView message = c.get().findViewById(R.id.call_indicator_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(app.Translator.translate("TAP_RECORD_BUTTON"), message.getText().toString());
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.record_button_glow).getVisibility());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Pause and resume make the activity read the idle state again before the indicator is
        // checked.
        c.pause().resume();
        assertEquals(View.GONE, message.getVisibility());
    }
}
