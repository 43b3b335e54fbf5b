package com.ixlevio.dynamicdialog;

abstract public class DDHandler {
	
	/**
	 * The method is called when a dialog that can be displayed is available since downloadDialog is ran asynchronously.
	 * @param dialogID The id of the dialog that is available for display
	 */
	abstract public void onDialogAvailable(String dialogID);
	
	/**
	 * The method is called when an error occurs.  This method should be implemented to log the error or otherwise react to it.
	 * @param errorMessage The message describing the error that occurred
	 */
	abstract public void onError(String errorMessage);
	
}
