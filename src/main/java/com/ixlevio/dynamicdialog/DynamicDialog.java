package com.ixlevio.dynamicdialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

public class DynamicDialog {
	
    /* Public variables */
	public enum HttpMethod {
		GET,
		POST
	}
	public String availableDialogID;
	
	/* Protected variables */
	protected DDHandler handler;
	
	/**
	 * Sets the handler to be triggered when downloadDialog method is ran.
	 * @param handler The handler to use
	 */
	public void setHandler(DDHandler handler) {
		this.handler = handler;
	}
	
	/**
	 * Displays the the dialog specified by the dialog id passed in.
	 * @param context The context to display the dialog from and in.
	 * @param dialogID The ID of the dialog to display
	 * @param displayOnce True to only display the dialog once, false otherwise
	 */
	public void displayDialog(Context context, String dialogID, boolean displayOnce) {
		if (displayOnce == true && hasDialogBeenDisplayed(context, dialogID) == true) {
			Log.v("DEBUG", "Ignoring dialog \"" + dialogID + "\" because it has already been displayed");
			return;
		}
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("DDDisplayed_" + dialogID, true);
		editor.commit();
		
		Intent intent = new Intent(context, DDActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("filename", dialogIDToFilename(dialogID));
		context.startActivity(intent);
	}
	
	/**
	 * Downloads the dialog from dialogURL and stores it under the dialogID param.  This method runs asynchronously and uses the handler set by calling setHandler to notify when the download is complete.
	 * @param dialogURL The URL to download the dialog from
	 * @param httpMethod Not used; the request is always sent with GET
	 * @param dialogID The id of the dialog to download
	 * @param hash The hash of the dialog to download
	 * @param context The context to use to perform the download with
	 */
	public void downloadDialog(final String dialogURL, HttpMethod httpMethod, final String dialogID, final String hash, final Context context) {
		String fileName = context.getFilesDir().getAbsolutePath() + "/" + dialogIDToFilename(dialogID);
		File file = new File(fileName);
		if (file.exists()) {
			dialogAvailable(dialogID);
			return;
		}
		
		final DynamicDialog dialog = this;
		
		new Thread(new Runnable() {
			public void run() {
				URL url = null;
				try {
					url = new URL(dialogURL);
				} catch (MalformedURLException e) {
					dialog.raiseError("Failed to generate URL for request");
					return;
				}
				
				try {
					HttpURLConnection connection;
					if (url.getProtocol().equalsIgnoreCase("https") == true) {
						connection = (HttpsURLConnection) url.openConnection();
					} else {
						connection = (HttpURLConnection) url.openConnection();
					}
		            connection.setRequestMethod("GET");
		            connection.setDoOutput(true);
		            connection.connect();
		            
		            // Save in temp location
		            String tempFileName = hash + ".temp";
		            FileOutputStream fos = context.openFileOutput(tempFileName, Context.MODE_PRIVATE);
		            
					InputStream in = connection.getInputStream();
					byte[] buffer = new byte[1024];
					int length;
					
					while ((length = in.read(buffer)) > 0) {
						fos.write(buffer, 0, length);
					}
					
					// Close the output stream, then the input stream and its connection
					fos.close();
					in.close();
					connection.disconnect();
					
					// Process the downloaded file
					processDownload(context, dialogID, hash);
					
				} catch (MalformedURLException e) {
					dialog.raiseError(e.getLocalizedMessage());
				} catch (ProtocolException e) {
					dialog.raiseError(e.getLocalizedMessage());
				} catch (IOException e) {
					dialog.raiseError(e.getLocalizedMessage());
				}
			}
		}).start();
	}
	
	/* Private methods */
	private void processDownload(Context context, String dialogID, String hash) {
		String tempFileName = context.getFilesDir().getAbsolutePath() + "/" + hash + ".temp";
		
        File file = new File(tempFileName);
        if (file.exists() == false) {
        	raiseError("Unable to open downloaded dialog file.  File does not exist!");
        	return;
        }
        
        byte[] buffer = new byte[(int)new File(tempFileName).length()];
		BufferedInputStream reader = null;
		try {
			reader = new BufferedInputStream(new FileInputStream(tempFileName));
			reader.read(buffer);
		} catch (FileNotFoundException e) {
			raiseError("Failed to open dialog (FileNotFoundException): " + e.getLocalizedMessage());
			return;
		} catch (IOException e) {
			raiseError("Failed to open dialog (IOException): " + e.getLocalizedMessage());
		} finally {
			if (reader != null)
				try { reader.close(); } catch (IOException e) { }
		}
		
		String content = new String(buffer);
		
		try {
			byte[] bytesOfMessage = content.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(bytesOfMessage);
			
	        StringBuffer downloadHash = new StringBuffer();
	        for (int i = 0; i < digest.length; ++i) {
	          int value = (digest[i] & 0xFF);
	          String hexString = Integer.toHexString(value);
	          if (hexString.length() == 1) downloadHash.append('0');
	          downloadHash.append(hexString);
	        }
	        
	        if (hash.equalsIgnoreCase(downloadHash.toString()) == false) {
	        	raiseError("Downloaded dialog has an invalid hash");
	        	return;
	        }
		} catch (NoSuchAlgorithmException e) {
			raiseError("Failed to generate hash (NoSuchAlgorithmException): " + e.getLocalizedMessage());
			return;
		} catch (UnsupportedEncodingException e) {
			raiseError("Failed to generate hash (UnsupportedEncodingException): " + e.getLocalizedMessage());
			return;
		}
		
        // All is good, rename the temp file to its name
		String newFileName = context.getFilesDir().getAbsolutePath() + "/" + dialogIDToFilename(dialogID);
		File newFile = new File(newFileName);
		file.renameTo(newFile);
		
		dialogAvailable(dialogID);
	}
	
	private void raiseError(String message) {
		if (handler != null) {
			handler.onError(message);
		}
	}
	
	private void dialogAvailable(String dialogID) {
		availableDialogID = dialogID;
		
		if (handler != null) {
			handler.onDialogAvailable(dialogID);
		}
	}
	
	private String dialogIDToFilename(String dialogID) {
		String filename = dialogID.replaceAll("\\W+", "");
		filename = filename + ".dynamicdialog";
		return filename;
	}
	
	private boolean hasDialogBeenDisplayed(Context ctx, final String dialogID) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		return settings.getBoolean("DDDisplayed_" + dialogID, false);
	}
	
}
