// Stand-in for AndroidX AppCompatActivity (obfuscated startup.j_2), the activity type Capacitor hands out.
package startup;

import androidx.activity.ComponentActivity;

public class j_2 extends ComponentActivity {
}
