package com.ixlevio.tapeacall.sdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single API request. Build it with one of the TapeACallAPI methods, then call
 * connect() with a TapeACallAPIRequestHandler to receive the JSON response or an error.
 */
public class TapeACallAPIRequest {

    /**
     * GETRequest() is the only place httpMethod is set, so it must run before connect().
     */
    private enum HttpMethods {
        GET, POST
    }

    private HttpMethods httpMethod;
    //Raised when the process completes successfully or is aborted
    protected TapeACallAPIRequestHandler handler;
    protected HashMap<String, String> requestParamsGET;
    protected HashMap<String, String> headers;
    protected String apiProtocol;
    protected String apiURL;

    public TapeACallAPIRequest() {
        super();
    }


    /**
     * Only stores what connect() needs and sends nothing. A new call replaces all earlier values.
     */
    public void GETRequest(HashMap<String, String> requestParamsGET, HashMap<String, String> headers, String apiProtocol, String apiURL) {

        httpMethod = HttpMethods.GET;
        this.requestParamsGET = requestParamsGET;
        this.headers = headers;
        this.apiProtocol = apiProtocol;
        this.apiURL = apiURL;
    }


    /**
     * Connect to an API in a background thread and request the JSON response once the call completes
     * Note that multiple connect () calls can be run on the same instance (as long as the previous one completes, of course)
     */
    public void connect (TapeACallAPIRequestHandler handler) {

        // The handler is replaced on every call. A second connect() while the first is still
        // running sends both results to the new handler.
        this.handler = handler;

        switch (httpMethod) {
            case GET:
                processGETRequest();
                break;
            default:
                raiseError("Request aborted, unrecognized httpMethod", -1, 0);
                break;
        }
    }


    /**
     * Performs the GET request on a background thread
     */
    private void processGETRequest () {

        // The handler's callbacks run on this new thread, not the UI thread, so handlers must hand
        // off to the main thread before touching views.
        Thread thread = new Thread(new Runnable() {
            public void run() {

                String qMark = "";
                // "host/api" becomes "host/api?command=…". A URL that already holds '?' gets the
                // parameters after an '&'.
                if (apiURL.contains("?")) {
                    qMark = "&";
                } else {
                    qMark = "?";
                }

                URL url;

                try {
                    url = new URL(apiProtocol+"://"+apiURL+qMark+serializeParams(requestParamsGET));
                } catch (MalformedURLException e) {
                    raiseError("Failed to generate URL for request", -1, 0);
                    return;
                }

                try {

                    // Query parameters are left out, they carry tokens and phone numbers
                    Log.v("DEBUG", "GET: " + apiProtocol + "://" + apiURL);

                    HttpURLConnection conn;
                    if (apiProtocol.equalsIgnoreCase("https")) {
                        conn = (HttpsURLConnection) url.openConnection();
                    } else {
                        conn = (HttpURLConnection) url.openConnection();
                    }

                    conn.setRequestMethod("GET");

                    //Headers
                    Iterator it = headers.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> pairs = (Map.Entry<String, String>) it.next();
                        String key = pairs.getKey();
                        String value = pairs.getValue();

                        conn.addRequestProperty(key, value);
                    }

                    //Read the response
                    StringBuilder responseBody = new StringBuilder();
                    BufferedReader reader;
                    try {
                        // getInputStream() throws for error statuses. The error stream is read
                        // instead, so the server's body still reaches processResponse. Code -4
                        // means neither stream was available.
                        reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    } catch (Exception e1) {
                        try {
                            reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                        } catch (Exception e2) {
                            raiseError(e1.getLocalizedMessage(), -4, 0);
                            return;
                        }
                    }
                    String line;

                    while ((line = reader.readLine()) != null) {
                        responseBody.append(line + "\n");
                    }
                    reader.close();

                    // The status code is read only after the body has been consumed.
                    processResponse(responseBody.toString(), conn.getResponseCode());
                    conn.disconnect();

                } catch (MalformedURLException e) {
                    // Local error codes are negative: -1 URL, -2 protocol, -3 I/O, -4 no stream.
                    // Positive codes come from the HTTP status or the API.
                    raiseError(e.getLocalizedMessage(), -1, 0);
                } catch (ProtocolException e) {
                    raiseError(e.getLocalizedMessage(), -2, 0);
                } catch (IOException e) {
                    raiseError(e.getLocalizedMessage(), -3, 0);
                }
            }
        });
        thread.start();
    }

    /**
     * Turns a map of parameters into a query string with URL-encoded values
     */
    private String serializeParams (HashMap<String, String> values) {
        String s = "";
        Iterator it = values.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = (Map.Entry<String, String>) it.next();
            String key = pairs.getKey();
            String value = pairs.getValue();

            // Only values are encoded; keys are inserted raw. Pair order follows HashMap iteration
            // and is not fixed.
            s = s + "&" + key + "=" + URLEncode(value);
        }
        // Drops the '&' before the first pair, so {command=get_config} gives "command=get_config".
        // An empty map gives "".
        if (s.startsWith("&")) {
            s = s.substring(1);
        }
        return s;
    }


    /*
        URLEncode a string WITHOUT throwing an error if UTF-8 is not supported
     */
    private String URLEncode (String s) {
        String s2 = s;
        try {
            s2 = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //Only reached if UTF-8 is unsupported; the string is returned unencoded
        }
        return s2;
    }


    private void raiseError (String message, int errorCode, int httpCode) {

        // A null message becomes empty. With no handler set, the error is dropped.
        if (message == null) message = "";

        if (handler != null) {
            TapeACallAPIError error = new TapeACallAPIError(message, errorCode);
            handler.onError (error, httpCode);
        }
    }


    private void processResponse (String response, int httpCode) {
        Log.v("DEBUG", "Response (" + httpCode + "): " + response);

        //401 --- session expired
        if (httpCode == 401) {
            raiseError("(401) Session expired.", httpCode, httpCode);
            return;

            //503 --- HTTP Service is down
        } else if (httpCode == 503) {
            raiseError("(503) Service is unavailable.", httpCode, httpCode);
            return;
        }

        JSONObject jsonOBJ;
        try {
            jsonOBJ = new JSONObject(response);

        } catch (JSONException e) {
            raiseError("Corrupt response from server.", httpCode, httpCode);
            return;
        }

        //This is an API error
        try {
            JSONObject objError = jsonOBJ.getJSONObject("error");
            int errorCode = objError.getInt("code");
            String errorMessage = "(API Error: " + errorCode + ")\n" + objError.optString("message");

            // An error object with code 0 counts as success, and one without a message is still an
            // error. A missing error object or code continues, so any status with valid JSON and no
            // error reaches onLoaded.
            if (errorCode != 0) {
                raiseError(errorMessage, errorCode, httpCode);
                return;
            }

        } catch (JSONException e2) {
            //Not an API error, so continue processing
        }

        //Success!
        if (handler != null)
            handler.onLoaded(jsonOBJ, httpCode);
    }
}
