// Stand-in for AndroidX WindowInsetsControllerCompat.Impl30 (obfuscated g0.k1_2): c(light) sets the
// light status-bar appearance on the window's insets controller.
package g0;

import android.view.Window;
import android.view.WindowInsetsController;

public class k1_2 extends i1_2 {
    public k1_2(Window window, v8.c_2 keyboardController) { super(window, keyboardController); }

    @Override
    public void c(boolean light) {
        int flag = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        a.getInsetsController().setSystemBarsAppearance(light ? flag : 0, flag);
    }
}
