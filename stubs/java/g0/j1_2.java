// Stand-in for AndroidX WindowInsetsControllerCompat.Impl26 (obfuscated g0.j1_2).
package g0;

import android.view.Window;

public class j1_2 extends i1_2 {
    public j1_2(Window window, v8.c_2 keyboardController) { super(window, keyboardController); }
}
