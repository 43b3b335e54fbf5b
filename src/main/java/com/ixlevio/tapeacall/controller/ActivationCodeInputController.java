/*
 * Shows an activation-code number pad inside a given RelativeLayout and submits the entered code
 * together with the stored phone number. The constructor adds the pad and optionally animates it,
 * and numberChanged keeps the submit button enabled only at the expected length. buttonPressed
 * posts the code through the SDK and turns each reply into a dialog, a preference reset or a
 * listener call on the UI thread. closePressed shrinks the pad and then calls close, which removes
 * it and sets numberPad to null, so later callbacks check for null before touching it.
 */
package com.ixlevio.tapeacall.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.ixlevio.tapeacall.AppController;
import com.ixlevio.tapeacall.R;
import com.ixlevio.tapeacall.view.NumberPad;

public class ActivationCodeInputController extends NumberPadController {

    // Fields
    private RelativeLayout layout;
    /**
     * The exact number of characters a code must have; numberChanged and buttonPressed both
     * compare the input length against it.
     */
    public int codeLength;
    /**
     * Sent alongside each submitted code in buttonPressed.
     */
    public String phoneNumber;

    // Constructor
    public ActivationCodeInputController(Context context, RelativeLayout layout, boolean animate, int length, String number) {
        super(context);
        this.layout = layout;
        codeLength = length;
        phoneNumber = number;

        // Add number pad
        numberPad = (NumberPad) LayoutInflater.from(context).inflate(R.layout.number_pad, null);
        RelativeLayout.LayoutParams padParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        padParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layout.addView(numberPad, padParams);

        if (animate) {
            // Play sound effect
            MediaPlayer mp = MediaPlayer.create(context, R.raw.popup);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.stop();
                    if (mp != null) {
                        mp.release();
                    }
                }
            });
            mp.start();

            // Animate number pad
            Animation scale = new ScaleAnimation(0.01f, 1.0f, 0.01f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setFillAfter(true);
            scale.setFillBefore(true);
            scale.setDuration(400);
            scale.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }
            });
            // setAnimation attaches the animation for the view's next drawing, whereas
            // closePressed uses startAnimation to begin at once.
            numberPad.setAnimation(scale);
        }
        // The listener and the empty strings are set on every path, animated or not, so the pad
        // starts blank with only the translated placeholder showing.
        numberPad.setListener(this);
        numberPad.setInputString("");
        numberPad.setDisplayString("");
        numberPad.setPlaceholderString(AppController.singleton.Translator.translate("ENTER_ACTIVATION_CODE"));
    }

    /**
     * Fills the pad as if the code were typed, runs numberChanged to update the button, then
     * submits. buttonPressed checks the length again, so a code of the wrong length is displayed
     * but never sent. For example, with codeLength 6, submitCode("12345") only shows the five
     * digits.
     */
    public void submitCode(String code) {
        numberPad.setInputString(code);
        numberPad.setDisplayString(code);
        numberChanged(numberPad);
        buttonPressed();
    }


    @Override
    public void numberChanged(NumberPad pad) {
        // The button is enabled only at codeLength, the one length buttonPressed sends.
        if (pad.getInputString().length() == codeLength) {
            pad.setButtonEnabled(true);
        } else {
            pad.setButtonEnabled(false);
        }
    }

    @Override
    public void closePressed() {
        // Ignored while a submission is in flight, and also after close has already set the pad to
        // null.
        if (numberPad != null && !numberPad.isActivityIndicatorShowing()) {
            Animation scale = new ScaleAnimation(1.0f, 0.01f, 1.0f, 0.01f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setFillAfter(true);
            scale.setFillBefore(true);
            scale.setDuration(400);
            scale.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // close runs before the listener is told, so the pad is already detached and
                    // null when the listener reacts.
                    close();

                    // Notify delegate
                    if (listener != null) {
                        listener.numberPadClosePressed(ActivationCodeInputController.this);
                    }
                }
            });
            numberPad.startAnimation(scale);
        }
    }

    @Override
    public void buttonPressed() {
        // The visible activity indicator doubles as an in-flight flag, so repeated presses send
        // only one request until a reply hides it.
        if (!numberPad.isActivityIndicatorShowing() && numberPad.getInputString().length() == codeLength) {
            numberPad.showActivityIndicator();
            // Each SDK reply is posted to the UI thread through context, so context must be an
            // Activity for the cast to succeed.
            AppController.singleton.TapeACallSDK.postActivationCode(numberPad.getInputString(), phoneNumber, AppController.singleton.country(),
                    AppController.singleton.TapeACallSDK.new postActivationCodeHandler() {
                        public void onInvalidActivationCode() {
                            Log.d("Activation", "Invalid code");
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    showInvalidCodeDialog();
                                    if (numberPad != null) {
                                        numberPad.hideActivityIndicator();
                                    }
                                }
                            });
                        }

                        public void onError(String errorMessage, int statusCode) {
                            Log.d("Activation", "Error: " + errorMessage);
                            // The message is stored in the errorMessage field before posting, and
                            // the runnable reads it from there when it runs.
                            ActivationCodeInputController.this.errorMessage = errorMessage;
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    showErrorDialog(ActivationCodeInputController.this.errorMessage);
                                    // numberPad may have been cleared by close before the reply
                                    // arrives.
                                    if (numberPad != null) {
                                        numberPad.hideActivityIndicator();
                                    }
                                }
                            });
                        }

                        public void onActivationAttemptsExceeded() {
                            Log.d("Activation", "Too many activation attempts.");
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    // The indicator is hidden before closePressed is called,
                                    // because closePressed does nothing while the indicator is
                                    // showing. Both activation preferences are also set to null
                                    // before the pad closes.
                                    showTooManyAttemptsDialog();
                                    if (numberPad != null) {
                                        numberPad.hideActivityIndicator();
                                    }
                                    // Clear activation info from preferences
                                    AppController.singleton.setPreference("activationCodeLength", null);
                                    AppController.singleton.setPreference("activationPhoneNumber", null);
                                    closePressed();
                                }
                            });
                        }

                        // Success hands control to the listener's numberPadButtonPressed. The
                        // indicator stays showing and the pad stays in place here.
                        public void onActivated() {
                            Log.d("Activation", "Activated!");
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    // Notify listener
                                    listener.numberPadButtonPressed(ActivationCodeInputController.this);
                                }
                            });
                        }
                    });
        }
    }

    // Dialogs
    private void showInvalidCodeDialog() {
        // Leaves the pad open, so the user can correct the code and submit again.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(AppController.singleton.Translator.translate("ACTIVATION_FAILED"));
        alertDialogBuilder.setMessage(AppController.singleton.Translator.translate("INVALID_ACTIVATION_CODE"))
                .setCancelable(true)
                .setNegativeButton(AppController.singleton.Translator.translate("DISMISS"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void showTooManyAttemptsDialog() {
        // onActivationAttemptsExceeded closes the pad separately; this dialog's button only
        // dismisses the dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(AppController.singleton.Translator.translate("ACTIVATION_FAILED"));
        alertDialogBuilder.setMessage(AppController.singleton.Translator.translate("INVALID_ACTIVATION_CODE_REQUEST_NEW"))
                .setCancelable(true)
                .setNegativeButton(AppController.singleton.Translator.translate("DISMISS"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void close() {
        // After this, numberPad is null, which is why closePressed and the SDK callbacks check it
        // before use.
        layout.removeView(numberPad);
        numberPad = null;
    }
}
