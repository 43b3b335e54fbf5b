/*
 * Holds one recording's server fields plus local download state, and derives a display label that
 * falls back to the creation time, formatted in the default locale, when no label is set.
 */
package com.ixlevio.tapeacall.sdk;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

/*
Contains all recording data
 */
public class Recording implements Serializable {

    private static final long serialVersionUID = 2L;
    public String id = "";
    public String URL = "";
    public int duration;
    public int created; // This is in UNIX seconds (since 1970)
    public String shareURL = "";
    public String label = "";
    public boolean isDownloading = false;
    public int downloadProgress = 0;
    public boolean isPreview;



    /**
     * Returns a formatted date
     */
    public String getFormattedDate () {
        // created is widened to long before multiplying, because in int even 3,000,000 seconds
        // times 1000 would pass 2,147,483,647 and wrap.
        Date date = new Date(created * 1000L);
        DateFormat dfDate = DateFormat.getDateInstance(DateFormat.LONG);
        DateFormat dfTime = DateFormat.getTimeInstance(DateFormat.SHORT);

        String dateString = dfDate.format(date) + ", " + dfTime.format(date);

        return dateString;
    }

    /**
     * Returns a human-readable, preferred label
     * If there's no preferred label, the default label is a formatted date
     */
    public String getPreferredLabel () {
        // label is assumed non-null; it starts as an empty string, which counts as no label.
        if (label.equals("")) {
            return getFormattedDate();
        } else {
            return label;
        }
    }

    /**
     * Compares only the server-side fields, so isDownloading and downloadProgress are ignored and
     * a copy that is mid-download still matches; another must not be null.
     */
    public boolean equals (Recording another) {
        return (
                this.id.equals(another.id)
                        && this.created == another.created
                        && this.URL.equals(another.URL)
                        && this.duration == another.duration
                        && this.label.equals(another.label)
                        && this.shareURL.equals(another.shareURL)
                        && this.isPreview == another.isPreview
        );
    }
}
