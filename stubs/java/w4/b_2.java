// Stand-in for Play services' LocationCallback (obfuscated w4.b_2); a() is onLocationResult.
package w4;

import com.google.android.gms.location.LocationResult;

public abstract class b_2 {
    public void a(LocationResult result) {}
}
