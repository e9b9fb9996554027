/*
 * Reports the courier's position while the service runs. It requests updates from whichever of the
 * GPS and network providers the device has. Each fix is posted on a new thread with the current
 * token and phone, and a null reply triggers the network-off helper.
 */
package com.drareren.net.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.drareren.net.base.Constant;
import com.drareren.net.base.Url_Str;
import com.drareren.net.util.HttpUrlConnectionUtils;
import com.drareren.net.util.SendNetOffcastUtil;

/**
 * 定位服务：每次定位后上报快递员位置
 */
public class LocationService extends Service implements LocationListener {
	private LocationManager locationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			// Providers the device lacks are skipped, because requesting updates from an unknown
			// provider throws IllegalArgumentException.
			if (locationManager.getAllProviders().contains(provider)) {
				try {
					// With a 30000 ms interval and a 0 m distance, a fix can arrive every 30
					// seconds even when the courier has not moved. Without location permission,
					// the SecurityException is logged and that provider gets no updates.
					locationManager.requestLocationUpdates(provider, 30000, 0, this);
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new Binder();
	}

	@Override
	public void onLocationChanged(Location location) {
		// The body is built before the thread starts, so it holds the token and phone as they were
		// at this fix. Sending runs off the main thread, where Android forbids network calls.
		final String write_byte = "token=" + Constant.token + "&phone=" + Constant.phone
				+ "&latitude=" + location.getLatitude() + "&longitude=" + location.getLongitude();
		new Thread(new Runnable() {
			public void run() {
				StringBuffer stringBuffer = HttpUrlConnectionUtils.httpconnection(new Url_Str().API_URL_POSTFEELOCATION, write_byte);
				if (stringBuffer == null) {
					SendNetOffcastUtil.sendnetoffcast(LocationService.this);
				}
			}
		}).start();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		locationManager.removeUpdates(this);
	}
}
