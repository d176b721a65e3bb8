// Stand-in for AndroidX WindowInsetsControllerCompat.Impl35 (obfuscated g0.l1_2).
package g0;

import android.view.Window;

public class l1_2 extends k1_2 {
    public l1_2(Window window, v8.c_2 keyboardController) { super(window, keyboardController); }
}
