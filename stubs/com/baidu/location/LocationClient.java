// Stand-in for the Baidu location SDK (com.baidu.location): the location client the app drives.
// Behaviour: after start() or requestLocation() (while started) one report is posted to the main
// looper, never delivered inside the call. When it runs, if the client is still started and the
// system property "location.city" is set and not empty, every registered listener gets
// onReceiveLocation with a BDLocation whose getCity() is that value; otherwise nothing is reported.
// At most one report is pending at a time; stop() cancels it and ends reporting until the next start().
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    /** System property holding the city the stand-in reports. */
    public static final String CITY_PROPERTY = "location.city";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final Runnable report = this::report;
    private LocationClientOption option;
    private String ak;
    private boolean started;
    private boolean reportPending;

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        // The option is only stored; unlike the real client, a scan span of 1000 ms or more brings
        // no periodic reports here.
        this.option = option;
    }

    public void setAK(String ak) {
        this.ak = ak;
    }

    public synchronized void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void start() {
        started = true;
        postReport();
    }

    public synchronized void requestLocation() {
        if (started) {
            postReport();
        }
    }

    public synchronized void stop() {
        started = false;
        reportPending = false;
        mainHandler.removeCallbacks(report);
    }

    private void postReport() {
        if (!reportPending) {
            reportPending = true;
            mainHandler.post(report);
        }
    }

    private void report() {
        List<BDLocationListener> targets;
        synchronized (this) {
            reportPending = false;
            if (!started) {
                return;
            }
            targets = new ArrayList<>(listeners);
        }
        String city = System.getProperty(CITY_PROPERTY);
        if (city == null || city.isEmpty()) {
            return;
        }
        for (BDLocationListener listener : targets) {
            listener.onReceiveLocation(new BDLocation(city));
        }
    }
}
