/*
 * Shows the access-number list, taken from the list AppController already holds or, when none is
 * held, loaded through AppController.requestAccessNumbers and delivered by local broadcast. A
 * tapped row goes through select, and so does the first entry marked autoSelect while no number
 * has been saved. select may first open a dialog to edit the number, then save writes three
 * preferences, ends onboarding and finishes with RESULT_OK. A load error shows an alert, and
 * dismissing it closes the screen. The receiver is registered only when a request is sent, and
 * onStop unregisters it.
 */
package com.ixlevio.tapeacall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlevio.tapeacall.sdk.TapeACallSDK;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the access numbers and saves the user's choice as the preferences accessNumber,
 * accessNumberCountry and accessNumberEdited (the number that is dialed).
 */
public class AccessNumbersActivity extends Activity {
    private ProgressBar progressBar;
    private ListView listView;
    /**
     * True only from registration in onCreate until onStop unregisters, so onStop unregisters at
     * most once and never when the cached list was shown.
     */
    private boolean receiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_access_numbers);
        TextView titleView = findViewById(R.id.title_text);
        titleView.setText(AppController.singleton.Translator.translate("ACCESS_NUMBER"));
        progressBar = findViewById(R.id.progress_bar);
        listView = findViewById(R.id.list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds AccessNumber objects, so the item at the tapped position is
                // cast back to one.
                select((TapeACallSDK.AccessNumber) parent.getItemAtPosition(position));
            }
        });

        // A list loaded earlier in this process is reused without a new request.
        if (AppController.singleton.accessNumbers != null) {
            showAccessNumbers(AppController.singleton.accessNumbers);
        } else {
            // The receiver is registered before the request, so its answer is not missed.
            progressBar.setVisibility(View.VISIBLE);
            receiverRegistered = true;
            // Both actions go to one receiver, which tells them apart by the intent's action. A
            // single unregisterReceiver call in onStop drops both registrations.
            LocalBroadcastManager.getInstance(this).registerReceiver(accessNumbersReceiver, new IntentFilter("access-numbers-loaded"));
            LocalBroadcastManager.getInstance(this).registerReceiver(accessNumbersReceiver, new IntentFilter("access-numbers-error"));
            AppController.singleton.requestAccessNumbers();
        }
    }

    /**
     * On success the list is read from AppController's field rather than from the intent, because
     * requestAccessNumbers stores it there before broadcasting.
     */
    private BroadcastReceiver accessNumbersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressBar.setVisibility(View.GONE);
            if (intent.getAction().equals("access-numbers-loaded")) {
                showAccessNumbers(AppController.singleton.accessNumbers);
            } else {
                // The description extra carries the server's message. Dismissing the alert
                // finishes the screen, since there is no list to choose from.
                AlertDialog alert = AppController.singleton.createErrorAlert(AccessNumbersActivity.this,
                        AppController.singleton.Translator.translate("ERROR"), intent.getStringExtra("description"));
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                alert.show();
            }
        }
    };

    /**
     * An entry marked autoSelect is chosen at once while no number has been saved yet.
     */
    public void showAccessNumbers(ArrayList<TapeACallSDK.AccessNumber> accessNumbers) {
        progressBar.setVisibility(View.GONE);
        listView.setAdapter(new ArrayAdapter<TapeACallSDK.AccessNumber>(this, R.layout.listview_access_number_row, accessNumbers) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // Recycled rows are reused, and only a null row is inflated.
                if (row == null) {
                    row = getLayoutInflater().inflate(R.layout.listview_access_number_row, parent, false);
                }
                TapeACallSDK.AccessNumber accessNumber = getItem(position);
                // Builds a drawable name from the country, so "GB" looks up flag_gb. getIdentifier
                // returns 0 when no such drawable exists, and the default flag is used.
                // Locale.ENGLISH keeps the lower-casing the same on every device locale.
                int flag = getResources().getIdentifier("flag_" + accessNumber.country.toLowerCase(Locale.ENGLISH), "drawable", getPackageName());
                ((ImageView) row.findViewById(R.id.flag_image)).setImageResource(flag != 0 ? flag : R.drawable.flag_default);
                ((TextView) row.findViewById(R.id.country_name)).setText(accessNumber.title);
                ((TextView) row.findViewById(R.id.province_name)).setText(accessNumber.description);
                ((TextView) row.findViewById(R.id.phone_number)).setText(accessNumber.did);
                return row;
            }
        });
        // getPreference returns "" for a missing key, so "" means no number has been saved yet.
        // Only the first autoSelect entry is chosen, and it either saves and finishes or opens the
        // edit dialog.
        if (AppController.singleton.getPreference("accessNumberEdited").equals("")) {
            for (TapeACallSDK.AccessNumber accessNumber : accessNumbers) {
                if (accessNumber.autoSelect) {
                    select(accessNumber);
                    break;
                }
            }
        }
    }

    /**
     * An entry that requires an edit lets the user correct the number to dial first.
     */
    public void select(final TapeACallSDK.AccessNumber accessNumber) {
        // Without requireEdit the listed did is saved as the number to dial, unchanged.
        if (!accessNumber.requireEdit) {
            save(accessNumber, accessNumber.did);
            return;
        }
        // The field starts with the listed number. CONTINUE saves whatever the user typed, and
        // CANCEL saves nothing and leaves the screen open.
        final EditText numberField = new EditText(this);
        numberField.setText(accessNumber.did);
        new AlertDialog.Builder(this)
                .setTitle(AppController.singleton.Translator.translate("EDIT_ACCESS_NUMBER"))
                .setView(numberField)
                .setPositiveButton(AppController.singleton.Translator.translate("CONTINUE"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        save(accessNumber, numberField.getText().toString());
                    }
                })
                .setNegativeButton(AppController.singleton.Translator.translate("CANCEL"), null)
                .show();
    }

    /**
     * Saving the number ends onboarding.
     */
    private void save(TapeACallSDK.AccessNumber accessNumber, String numberToDial) {
        // accessNumber keeps the listed did and accessNumberEdited keeps the number to dial, so
        // the two differ only after an edit.
        AppController.singleton.setPreference("accessNumber", accessNumber.did);
        AppController.singleton.setPreference("accessNumberCountry", accessNumber.country);
        AppController.singleton.setPreference("accessNumberEdited", numberToDial);
        // Set before finish so the caller receives RESULT_OK. Leaving by backPressed sets no
        // result, so the caller gets the default canceled result.
        setResult(RESULT_OK);
        AppController.singleton.setIsOnboarding(false);
        finish();
    }

    public void backPressed(View v) {
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the flag first keeps a later onStop from unregistering the receiver a second
        // time.
        if (receiverRegistered) {
            receiverRegistered = false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(accessNumbersReceiver);
        }
    }
}
