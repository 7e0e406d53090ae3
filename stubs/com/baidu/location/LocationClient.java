package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's LocationClient (a location service no registry here serves).
 * start() hands the device's last known location from Android's LocationManager (GPS when the option
 * opened it, else the network provider) to the listeners on the main thread, again every scanSpan ms
 * (1000 or more) until stop().
 */
public class LocationClient {
    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation bdLocation = new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE);
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            try {
                Location location = manager.getLastKnownLocation(option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    bdLocation = new BDLocation(location.getLongitude(), location.getLatitude());
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider: no location
            }
            for (BDLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(bdLocation);
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        started = true;
        handler.removeCallbacks(locate);
        handler.post(locate);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(locate);
    }
}
