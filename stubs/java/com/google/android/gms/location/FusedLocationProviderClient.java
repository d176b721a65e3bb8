// Stand-in for Play services' FusedLocationProviderClient: it hands on to the platform
// LocationManager's GPS provider, so fixes arrive the way the device's GPS delivers them.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FusedLocationProviderClient {
    /**
     * Only the platform GPS provider serves requests and the last-known fix, unlike Play services'
     * fused provider, which also draws on network sources.
     */
    private static final String PROVIDER = LocationManager.GPS_PROVIDER;
    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new ConcurrentHashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = context.getApplicationContext().getSystemService(LocationManager.class);
    }

    private static android.location.LocationRequest.Builder platform(int priority, long intervalMillis) {
        // Play services priorities and platform qualities share their values (100 = high accuracy).
        return new android.location.LocationRequest.Builder(intervalMillis).setQuality(priority);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        android.location.LocationRequest.Builder builder = platform(request.priority, request.intervalMillis);
        if (request.minUpdateIntervalMillis >= 0) builder.setMinUpdateIntervalMillis(request.minUpdateIntervalMillis);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                List<Location> one = new ArrayList<>();
                one.add(location);
                callback.onLocationResult(new LocationResult(one));
            }

            @Override
            public void onLocationChanged(List<Location> locations) {
                callback.onLocationResult(new LocationResult(new ArrayList<>(locations)));
            }
        };
        Handler handler = new Handler(looper);
        manager.requestLocationUpdates(PROVIDER, builder.build(), handler::post, listener);
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) manager.removeUpdates(listener);
        return Tasks.forResult(null);
    }

    /**
     * One fix no older than the request's maximum age: a cached one when it is young enough (an age
     * of 0 asks for a new fix), else the next one the GPS delivers, or null when none comes within
     * the request's duration.
     */
    public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        Location cached = manager.getLastKnownLocation(PROVIDER);
        long ageMillis = cached == null ? Long.MAX_VALUE
                : (SystemClock.elapsedRealtimeNanos() - cached.getElapsedRealtimeNanos()) / 1_000_000L;
        if (cached != null && request.maxUpdateAgeMillis > 0 && ageMillis <= request.maxUpdateAgeMillis) {
            source.trySetResult(cached);
            return source.getTask();
        }
        Handler main = new Handler(Looper.getMainLooper());
        LocationListener[] holder = new LocationListener[1];
        Runnable finish = () -> {
            if (holder[0] != null) manager.removeUpdates(holder[0]);
            source.trySetResult(null);
        };
        holder[0] = location -> {
            manager.removeUpdates(holder[0]);
            main.removeCallbacks(finish);
            source.trySetResult(location);
        };
        manager.requestLocationUpdates(PROVIDER, platform(request.priority, 0L).build(), main::post, holder[0]);
        if (request.durationMillis != Long.MAX_VALUE) main.postDelayed(finish, request.durationMillis);
        // Cancellation only stops the request and the timeout here, and the Task stays incomplete,
        // whereas Play services cancels the returned Task.
        if (token != null) token.onCanceledRequested(() -> {
            main.removeCallbacks(finish);
            manager.removeUpdates(holder[0]);
        });
        return source.getTask();
    }
}
