// Stand-in for AndroidX WindowInsetsCompat, on the platform WindowInsets (API 30 and up).
package androidx.core.view;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public final class WindowInsetsCompat {
    private final WindowInsets insets;

    WindowInsetsCompat(WindowInsets insets) { this.insets = insets; }

    public Insets getInsets(int typeMask) {
        android.graphics.Insets value = insets.getInsets(typeMask);
        return new Insets(value.left, value.top, value.right, value.bottom);
    }

    public WindowInsets toWindowInsets() { return insets; }

    public static final class Type {
        private Type() {}

        public static int systemBars() { return WindowInsets.Type.systemBars(); }

        public static int displayCutout() { return WindowInsets.Type.displayCutout(); }

        public static int ime() { return WindowInsets.Type.ime(); }
    }
}
