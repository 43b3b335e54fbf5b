/*
 * Callbacks for one API request: onLoaded gets parsed JSON, onError a failure, each with an HTTP
 * code.
 */
package com.ixlevio.tapeacall.sdk;

import org.json.JSONObject;

public abstract class TapeACallAPIRequestHandler {

	public abstract void onLoaded (JSONObject response, int httpCode);

	public abstract void onError (TapeACallAPIError error, int httpCode);

}
