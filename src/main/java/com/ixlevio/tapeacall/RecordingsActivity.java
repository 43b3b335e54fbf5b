package com.ixlevio.tapeacall;

import android.app.Activity;

public class RecordingsActivity extends Activity {
}
