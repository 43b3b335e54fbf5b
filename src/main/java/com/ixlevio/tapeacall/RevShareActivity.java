/*
 * Shows the transcription notice in a dialog over an otherwise empty screen. If the user
 * continues, it builds a checkout link from the recording URL and duration in the starting intent
 * plus the account's phone number, and opens that link in a browser. The dialog is built in
 * onCreate, and only the continue button calls openShareLink.
 */
package com.ixlevio.tapeacall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shows a notice before the recording and the user's number go to the Rev checkout page. This
 * activity exists only to host that dialog, so both buttons and a cancel finish it.
 */
public class RevShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ContextThemeWrapper newPrompt;
        // API 11 and newer get the Holo dialog theme and older releases the classic one; the
        // wrapper styles only the dialog, not this activity.
        if (Build.VERSION.SDK_INT >= 11) {
            newPrompt = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog);
        } else {
            newPrompt = new ContextThemeWrapper(this, android.R.style.Theme_Dialog);
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(newPrompt);
        alertDialogBuilder.setTitle("Third Party Notice");
        alertDialogBuilder.setMessage("TapeACall has partnered with Rev.com to provide you with an easy and affordable way to transcribe this recording.\n\nBy clicking continue Rev will be given access to this recording along with your number in order to complete this transaction.")
            .setCancelable(true)
            // Back or a tap outside cancels the dialog, which closes this screen too.
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
            .setPositiveButton(AppController.singleton.Translator.translate("CONTINUE"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // open rev.com
                        openShareLink();

                        // Cancelling here also fires the cancel listener above, which finishes the
                        // activity as well.
                        dialog.cancel();
                        finish();
                    }
                })
            .setNegativeButton(AppController.singleton.Translator.translate("CANCEL"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void openShareLink() {

        try {

            // URL-encoding stops characters such as & or = inside the recording URL from splitting
            // the checkout query string.
            String recordingUrl = URLEncoder.encode(getIntent().getStringExtra("recording_url"), "UTF-8");
            String mobileNumber = URLEncoder.encode(AppController.singleton.accountSettings.phoneNumber, "UTF-8");
            // The duration arrives in milliseconds and is cut to whole minutes, then one is added
            // to round up. For example, 125000 ms gives 125 s, then 2 min, then 3. A missing extra
            // gives 0, then 1.
            int audioLengthMinutes = ((getIntent().getIntExtra("recording_duration", 0) / 1000) / 60) + 1;
            String urlString = "https://www.rev.com/m/checkout?recordingUrl=" + recordingUrl + "&audioLength=" + audioLengthMinutes + "&affiliateId=telap&mobileNumber=" + mobileNumber;

            AppController.singleton.openBrowser(this, urlString);

        } catch (UnsupportedEncodingException e) {
            // UTF-8 is required on every Java platform, so this branch only logs, and no link is
            // opened.
            e.printStackTrace();
        }

    }

}
