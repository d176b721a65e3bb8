// Stand-in for Play services' GoogleApiAvailabilityLight (obfuscated q3.e_2): a(context) is the
// installed Play services version, 0 when the package is missing (as on this host).
package q3;

import android.content.Context;
import android.content.pm.PackageManager;

public class e_2 {
    public static final e_2 b = new e_2();

    public static int a(Context context) {
        try {
            return (int) context.getPackageManager().getPackageInfo("com.google.android.gms", 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
