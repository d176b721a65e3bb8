// Stand-in for AndroidX AppCompatActivity, the activity type Capacitor hands out.
package androidx.appcompat.app;

import androidx.activity.ComponentActivity;

public class AppCompatActivity extends ComponentActivity {
}
