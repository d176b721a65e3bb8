// Stand-in for Play services' LocationCallback.
package com.google.android.gms.location;

import com.google.android.gms.location.LocationResult;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {}
}
