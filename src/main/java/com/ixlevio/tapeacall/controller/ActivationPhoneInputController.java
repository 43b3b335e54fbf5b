/*
 * Collects the user's phone number on a number pad so that an activation code can be requested.
 * The constructor plays a popup sound and adds the pad to the centre of the layout. It prefills
 * the number and shows the instructions dialog, after a scale-in animation when one is asked for.
 * On each edit, numberChanged checks the number, sets the flag and reformats the display.
 * buttonPressed leads to requestActivationCode, whose SDK callbacks post dialogs and listener
 * calls to the UI thread. The input string holds digits without the plus, so "+" is prepended
 * before each check or format. close removes the pad and sets it to null.
 */
package com.ixlevio.tapeacall.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.ixlevio.tapeacall.AppController;
import com.ixlevio.tapeacall.R;
import com.ixlevio.tapeacall.view.NumberPad;

public class ActivationPhoneInputController extends NumberPadController {

	/**
	 * activationCode is set only by the bypass callback, while codeLength is set by every callback
	 * that reports a sent or bypassed code.
	 */
	public String activationCode;
	public int codeLength;
	/**
	 * Parent view that the pad is added to in the constructor and removed from in close.
	 */
	private RelativeLayout layout;

	public ActivationPhoneInputController(Context context, final RelativeLayout layout, boolean animateIn) {
		super(context);
		this.layout = layout;

		MediaPlayer mp = MediaPlayer.create(context, R.raw.popup);
		// The player releases itself when playback finishes, so nothing else keeps or frees it.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {

				mediaPlayer.stop();
				if (mediaPlayer != null) {
					mediaPlayer.release();
				}
			}
		});
		mp.start();

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent, so the layout params passed to addView place it in the centre
		// of the layout.
		numberPad = (NumberPad)inflater.inflate(R.layout.number_pad, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		layout.addView(numberPad, params);
		
		// With animateIn, the instructions dialog waits for the 400 ms scale from 1% to full size,
		// pivoting on the pad's centre. Without it, the dialog shows at once.
		if(animateIn){
			Animation scaleAnimation = new ScaleAnimation(0.01f, 1.0f, 0.01f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setFillAfter(true);
			scaleAnimation.setFillBefore(true);
			scaleAnimation.setDuration(400);
			scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					showActivationInstructionsDialog();
				}
			});
			numberPad.setAnimation(scaleAnimation);
		}else{
			showActivationInstructionsDialog();
		}

		numberPad.setListener(this);
		Drawable defaultFlag = context.getResources().getDrawable(R.drawable.flag_default);
		numberPad.setTextLeftDrawable(defaultFlag);

		// Prefill: a SIM line number is formatted to E.164 and the leading plus is dropped for the
		// input string, and the button is enabled without a validity check. With no line number,
		// the country's calling code is used instead, for example "+44" gives input "44" and
		// display "+44".
		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String userNumber = telMgr.getLine1Number();
		if(userNumber!=null && !userNumber.equals("")){
			userNumber = AppController.singleton.formatPhoneNumberE164ForCountry(userNumber, AppController.singleton.country());
			// As below, the input string holds the digits without the plus sign.
			numberPad.setInputString(userNumber.substring(1));
			numberPad.setDisplayString(AppController.singleton.formatPhoneNumberInternationalForCountry(userNumber, AppController.singleton.country()));
			numberPad.setButtonEnabled(true);
		}else{
			userNumber = AppController.singleton.callingCodeForCountry(AppController.singleton.country());
			numberPad.setInputString(userNumber.substring(1));
			numberPad.setDisplayString(userNumber);
		}

		// The flag comes from the prefilled number. getIdentifier returns 0 when no drawable
		// matches, and getDrawable(0) throws NotFoundException, which is caught.
		if(userNumber!=null){
			String countryCode = AppController.singleton.countryCodeForPhoneNumber(userNumber);
			if(countryCode!=null && !countryCode.equals("")){
				String uri = "drawable/flag_" + countryCode.toLowerCase() ;
				try {
					// A country without a flag drawable keeps the default flag, as in numberChanged.
					int imageResource = context.getResources().getIdentifier(uri, null, context.getPackageName());
					Drawable icon = context.getResources().getDrawable(imageResource);
					numberPad.setTextLeftDrawable(icon);
				}catch (Resources.NotFoundException e){
					Log.d("Activation", "Could not find flag resource.");
				}
			}
		}
	}

	/**
	 * The dialog can't be cancelled by back or an outside tap. Privacy closes it and opens the
	 * privacy policy, and Continue only dismisses it.
	 */
	public void showActivationInstructionsDialog(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(AppController.singleton.Translator.translate("ACTIVATION"));
		alertDialogBuilder.setMessage(AppController.singleton.Translator.translate("ENTER_PHONE_NUMBER_ACTIVATE"))
				.setCancelable(false)
				.setNegativeButton(AppController.singleton.Translator.translate("PRIVACY"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								dialog.cancel();
								AppController.singleton.showPrivacyPolicy(context);
							}
						}
				).setPositiveButton(AppController.singleton.Translator.translate("CONTINUE"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	@Override
	public void numberChanged(NumberPad pad) {
		// The button is enabled only while "+" plus the input forms a valid number.
		if(AppController.singleton.isPhoneNumberValid("+" + pad.getInputString())){
			pad.setButtonEnabled(true);
		}else{
			pad.setButtonEnabled(false);
		}
		// For example, input "44..." becomes "+44...", which may map to a country code such as
		// "GB" and so to "drawable/flag_gb". When no country is found, the flag is cleared.
		String countryCode = AppController.singleton.countryCodeForPhoneNumber("+" + pad.getInputString());
		if(countryCode!=null && !countryCode.equals("")){
			String uri = "drawable/flag_" + countryCode.toLowerCase() ;
			// icon stays null when the lookup fails, so the flag already shown stays in place
			// instead of being cleared.
			Drawable icon = null;
			try {
				int imageResource = context.getResources().getIdentifier(uri, null, context.getPackageName());
				icon = context.getResources().getDrawable(imageResource);
			}catch (Resources.NotFoundException e){
				Log.d("Activation", "Could not find flag resource.");

			}if(icon!=null) {
                numberPad.setTextLeftDrawable(icon);
            }
		}else{
			numberPad.setTextLeftDrawable(null);
		}
		pad.setDisplayString(AppController.singleton.formatPhoneNumberInternationalForCountry("+" + pad.getInputString(), AppController.singleton.country()));
	}

	@Override
	public void closePressed() {
		// Ignored while an activation request is pending, or once close has set the pad to null.
		if(numberPad!=null && !numberPad.isActivityIndicatorShowing()) {
			Animation scaleAnimation = new ScaleAnimation(1.0f, 0.01f, 1.0f, 0.01f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setFillAfter(true);
			scaleAnimation.setFillBefore(true);
			scaleAnimation.setDuration(400);
			scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The pad is removed before the listener is told, so the listener sees a
					// closed controller.
					close();
					if (listener != null) {
						listener.numberPadClosePressed(ActivationPhoneInputController.this);
					}
				}
			});
			numberPad.startAnimation(scaleAnimation);
		}
	}

	@Override
	public void buttonPressed() {
		// Presses are ignored while a request is pending. An invalid number first asks for
		// confirmation with the formatted number as the title, and Continue sends it anyway.
		if(!numberPad.isActivityIndicatorShowing()) {
			if (!AppController.singleton.isPhoneNumberValid("+" + numberPad.getInputString())) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setTitle(numberPad.getDisplayString());
				alertDialogBuilder.setMessage(AppController.singleton.Translator.translate("CONFIRM_PHONE_MESSAGE"))
						.setCancelable(true)
						.setNegativeButton(AppController.singleton.Translator.translate("GO_BACK"), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}
						).setPositiveButton(AppController.singleton.Translator.translate("CONTINUE"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								requestActivationCode();
							}
						});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			} else {
				requestActivationCode();
			}
		}
	}

	/**
	 * Sends the input string without the plus, together with the current country, and shows the
	 * activity indicator until a failure callback hides it. Each result runs its UI work through
	 * runOnUiThread, which needs context to be an Activity.
	 */
	public void requestActivationCode(){
		if(numberPad!=null) {
			numberPad.showActivityIndicator();
			AppController.singleton.TapeACallSDK.requestActivationCode(this.getInputString(), AppController.singleton.country(), AppController.singleton.TapeACallSDK.new requestActivationCodeHandler() {
				@Override
				public void onInvalidPhoneNumber() {
					Log.d("Activation", "Invalid number");
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showInvalidNumberDialog();
							if (numberPad != null) {
								numberPad.hideActivityIndicator();
							}
						}
					});
				}

				@Override
				public void onError(String message, int code) {
					Log.d("Activation", "Error: " + message);
					// Kept in the shared field so that the runnable below can read it.
					errorMessage = message;
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showErrorDialog(errorMessage);
							if (numberPad != null) {
								numberPad.hideActivityIndicator();
							}
						}
					});
				}

				@Override
				public void onCodeSentViaSMS(int codeLength) {
					Log.d("Activation", "Code sent via SMS: " + codeLength);
					ActivationPhoneInputController.this.codeLength = codeLength;
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showOneMoreStepDialog("ACTIVATION_CODE_VIA_SMS");
						}
					});
				}

				@Override
				public void onCodeSentViaPhone(int codeLength) {
					Log.d("Activation", "Code sent via phone: " + codeLength);
					ActivationPhoneInputController.this.codeLength = codeLength;
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showOneMoreStepDialog("ACTIVATION_CODE_VIA_PHONE");
						}
					});
				}

				@Override
				public void onCodeSentViaUnknown(int codeLength) {
					Log.d("Activation", "Code sent unkown: " + codeLength);
					ActivationPhoneInputController.this.codeLength = codeLength;
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showOneMoreStepDialog("ACTIVATION_CODE_VIA_SMS_PHONE");
						}
					});
				}

				@Override
				public void onBypassWithActivationCode(String activationCode) {
					Log.d("Activation", "bypass with code:" + activationCode);
					ActivationPhoneInputController.this.codeLength = activationCode.length();
					ActivationPhoneInputController.this.activationCode = activationCode;
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.numberPadButtonPressed(ActivationPhoneInputController.this);
						}
					});
				}
			});
		}
	}

	/**
	 * The listener is told right after the dialog is shown, without waiting for the user to
	 * dismiss it.
	 */
	private void showOneMoreStepDialog(String message){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(AppController.singleton.Translator.translate("ONE_MORE_STEP"));
		alertDialogBuilder.setMessage(AppController.singleton.Translator.translate(message))
				.setCancelable(true)
				.setNegativeButton(AppController.singleton.Translator.translate("DISMISS"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								dialog.cancel();
							}
						}
				);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		listener.numberPadButtonPressed(ActivationPhoneInputController.this);
	}

	private void showInvalidNumberDialog(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(AppController.singleton.Translator.translate("ERROR"));
		alertDialogBuilder.setMessage(AppController.singleton.Translator.translate("INVALID_PHONE_NUMBER"))
				.setCancelable(true)
				.setNegativeButton(AppController.singleton.Translator.translate("DISMISS"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								dialog.cancel();
							}
						}
				);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	@Override
	public void close(){
		layout.removeView(numberPad);
		numberPad = null;
	}
}
