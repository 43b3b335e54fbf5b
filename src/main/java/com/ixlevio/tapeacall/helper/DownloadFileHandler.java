/*
 * Callbacks a DownloadFile task reports to: a failure message, the finished file with its URL, and
 * percent progress.
 */
package com.ixlevio.tapeacall.helper;

import java.io.File;

public abstract class DownloadFileHandler {

	public abstract void onError (String message);
	public abstract void onFileDownloaded (File f, String url);
	public abstract void onFileProgressUpdate (int value);
	
}
