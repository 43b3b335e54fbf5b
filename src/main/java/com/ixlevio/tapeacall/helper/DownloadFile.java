package com.ixlevio.tapeacall.helper;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads url into outputFile on an AsyncTask worker thread. The strings passed to execute() are
 * not read; only the constructor's url is used.
 */
public class DownloadFile extends AsyncTask<String, Integer, File> {
	private File outputFile;
    private String url;
    private DownloadFileHandler handler;

    public DownloadFile(File outputFile, String url, DownloadFileHandler handler) {
        this.outputFile = outputFile;
        this.url = url;
        this.handler = handler;
    }

    @Override
    protected File doInBackground(String... sUrl) {

        try {

            outputFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(outputFile);

            Log.d("Downloading file", "Downloading...");

            URL downloadURL = new URL(url);
            URLConnection connection = downloadURL.openConnection();
            // getContentLength() returns -1 when the server sends no length, and then no progress
            // is reported. With a length of 2048 and 1024 bytes read, progress is 50.
            int totalSize = connection.getContentLength();

            // Build the streams
            BufferedInputStream in = new BufferedInputStream(downloadURL.openStream());
            BufferedOutputStream out = new BufferedOutputStream(fos);

            int currentPos = 0, read;
            byte data[] = new byte[1024];

            while ((read = in.read(data, 0, 1024)) >= 0) {
                out.write(data, 0, read);

                // Update progress info
                currentPos += read;
                if (totalSize > 0) publishProgress((int) ((currentPos / (float) totalSize) * 100));

            }
            out.close();
            in.close();

            Log.d("Download", "File download complete");
            // This and onError run on the worker thread. Only onFileProgressUpdate arrives on the
            // UI thread.
            handler.onFileDownloaded(outputFile, url);
            
        } catch (IOException e) {
            e.printStackTrace();
            // A file that could not be completed is not left behind as if it were whole.
            outputFile.delete();
            handler.onError(e.getLocalizedMessage());
        }

        // outputFile is returned after an error too, deleted by then, so the result alone does not
        // mean success.
        return this.outputFile;
    }


    // Progress indicator
    @Override
    protected void onProgressUpdate(Integer... progress) {
       
    	this.handler.onFileProgressUpdate(progress[0]);
       
    }

}
