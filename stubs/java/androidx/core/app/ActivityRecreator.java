// Stand-in for AndroidX ActivityRecreator: the main handler, and the framework fields and methods
// that relaunching needs below API 28 (not looked up here: this host is API 35, where a plain
// recreate is used); LifecycleCheckCallbacks gets the token of the activity being recreated.
package androidx.core.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ActivityRecreator {
    /**
     * Every callback is empty here, whereas AndroidX's track when the watched activity starts and
     * is destroyed.
     */
    public static final class LifecycleCheckCallbacks implements Application.ActivityLifecycleCallbacks {
        public final Activity activity;
        public Object currentlyRecreatingToken;

        public LifecycleCheckCallbacks(Activity activity) { this.activity = activity; }

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    }

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * These are always null here, whereas AndroidX looks them up by reflection.
     */
    public static final Field mainThreadField = null;
    public static final Field tokenField = null;
    public static final Method performStopActivity3ParamsMethod = null;
    public static final Method performStopActivity2ParamsMethod = null;
    public static final Method requestRelaunchActivityMethod = null;

    private ActivityRecreator() {}
}
