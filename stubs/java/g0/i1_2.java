// Stand-in for AndroidX WindowInsetsControllerCompat.Impl23 (obfuscated g0.i1_2): c(light) asks for
// dark status-bar icons through the light-status-bar flag.
package g0;

import android.view.View;
import android.view.Window;

public class i1_2 {
    protected final Window a;

    public i1_2(Window window, v8.c_2 keyboardController) { this.a = window; }

    public void c(boolean light) {
        View decor = a.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
