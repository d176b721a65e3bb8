// Stand-in for AndroidX ActivityRecreator (obfuscated u.d_2): the main handler, and the framework
// fields and methods that relaunching needs below API 28 (not looked up here: this host is API 35,
// where a plain recreate is used).
package u;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class d_2 {
    public static final Handler g = new Handler(Looper.getMainLooper());
    public static final Field b = null;
    public static final Field c = null;
    public static final Method d = null;
    public static final Method e = null;
    public static final Method f = null;

    private d_2() {}
}
