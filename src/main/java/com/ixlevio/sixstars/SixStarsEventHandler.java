package com.ixlevio.sixstars;

/**
 * Callbacks for the user's actions on the floating button and rating prompt.
 */
public interface SixStarsEventHandler {

	/**
	 * Fired when the user hides the prompt (ignores it)
	 */
	public void sixStarsDidCancel();

	/**
	 * Fired when the user presses the Later button.
	 */
	public void sixStarsDidContinue();
	
	/**
	 * Fired when the user clicks to delete the floating button
	 */
	public void sixStarsDidDelete();
	
	/**
	 * Fired when the user clicks the floating button
	 */
	public void sixStarsDidPress();
}
