// Stand-in for AndroidX ComponentActivity, on top of the platform Activity.
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {
}
