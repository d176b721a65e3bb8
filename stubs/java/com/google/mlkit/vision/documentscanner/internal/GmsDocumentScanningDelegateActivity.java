// Stand-in for ML Kit's document-scanner delegate activity; p(context, intent) hands the intent on.
package com.google.mlkit.vision.documentscanner.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class GmsDocumentScanningDelegateActivity extends Activity {
    public static Intent p(Context context, Intent intent) { return intent; }
}
