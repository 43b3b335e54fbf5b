/*
 * Abstract base for controllers that drive a NumberPad. It holds the pad, the context, a listener
 * for close and main-button events, and an error message that subclasses can share with later UI
 * work. Pad events do nothing by default, so subclasses override the ones they use. Each subclass
 * must supply close.
 */
package com.ixlevio.tapeacall.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixlevio.tapeacall.AppController;
import com.ixlevio.tapeacall.view.NumberPad;

public abstract class NumberPadController implements NumberPad.NumberPadListener {

	protected NumberPad numberPad;
	protected NumberPadControllerListener listener;
	protected Context context;
	/**
	 * Set by subclasses in callbacks so that a runnable posted afterwards can show it.
	 */
	protected String errorMessage;
	
	public NumberPadController(Context context){
		this.context = context;
	}
	
	@Override
	public void numberChanged(NumberPad numberPad) {
		
	}

	@Override
	public void closePressed() {
		
	}

	@Override
	public void buttonPressed() {
		
	}
	
	/**
	 * Reads straight from the pad, so numberPad must still be set.
	 */
	public String getInputString(){
		return numberPad.getInputString();
	}
	
	public NumberPadControllerListener getListener() {
		return listener;
	}

	public void setListener(NumberPadControllerListener listener) {
		this.listener = listener;
	}

    public abstract void close();

    /**
     * Each event passes the controller that raised it, so one listener can serve several
     * controllers.
     */
    public interface NumberPadControllerListener {
    	
    	void numberPadClosePressed(NumberPadController numberPadController);
    	void numberPadButtonPressed(NumberPadController numberPadController);
    }

	protected void showErrorDialog(String message){
		// Skipped while the Activity is finishing. The cast requires context to be an Activity.
		if(!((Activity)context).isFinishing()) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder.setTitle(AppController.singleton.Translator.translate("ERROR"));
			alertDialogBuilder.setMessage(message)
					.setCancelable(true)
					.setNegativeButton(AppController.singleton.Translator.translate("DISMISS"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							}
					);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}
}
