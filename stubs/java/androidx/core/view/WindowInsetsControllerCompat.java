// Stand-in for AndroidX WindowInsetsControllerCompat's per-API implementations:
// setAppearanceLightStatusBars asks for dark status-bar icons, through the light-status-bar flag
// (Impl23, Impl26) or the window's insets controller (Impl30, Impl35).
package androidx.core.view;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public final class WindowInsetsControllerCompat {
    private WindowInsetsControllerCompat() {}

    public static class Impl23 {
        protected final Window window;

        public Impl23(Window window, SoftwareKeyboardControllerCompat keyboardController) { this.window = window; }

        /**
         * Unlike AndroidX, a light request does not clear the translucent-status flag or set the
         * draws-system-bar-backgrounds window flag.
         */
        public void setAppearanceLightStatusBars(boolean light) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public static class Impl26 extends Impl23 {
        public Impl26(Window window, SoftwareKeyboardControllerCompat keyboardController) { super(window, keyboardController); }
    }

    public static class Impl30 extends Impl23 {
        public Impl30(Window window, SoftwareKeyboardControllerCompat keyboardController) { super(window, keyboardController); }

        @Override
        public void setAppearanceLightStatusBars(boolean light) {
            int flag = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
            window.getInsetsController().setSystemBarsAppearance(light ? flag : 0, flag);
        }
    }

    public static class Impl35 extends Impl30 {
        public Impl35(Window window, SoftwareKeyboardControllerCompat keyboardController) { super(window, keyboardController); }
    }
}
