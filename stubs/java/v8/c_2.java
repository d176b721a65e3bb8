// Stand-in for AndroidX SoftwareKeyboardControllerCompat (obfuscated v8.c_2): the view it works on.
package v8;

import android.view.View;

public final class c_2 {
    public final View a;

    public c_2(View view) { this.a = view; }
}
