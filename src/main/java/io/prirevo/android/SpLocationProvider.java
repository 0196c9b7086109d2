package io.prirevo.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * The app's last known position from the GPS, read by the device table. Status 1 while the GPS
 * provider is enabled, 0 otherwise.
 */
public class SpLocationProvider implements LocationListener {

	private int status = 0;
	private double latitude = 0;
	private double longitude = 0;

	@SuppressWarnings("MissingPermission")
	SpLocationProvider(SpratAndroidActivity activity) {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
			return;
		status = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 1 : 0;
		Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last != null)
			onLocationChanged(last);
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
	}

	public int getStatus() {
		return status;
	}

	public double getLatitute() {
		return latitude;
	}

	public double getLongtitute() {
		return longitude;
	}

	@Override
	public void onLocationChanged(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}

	@Override
	public void onProviderEnabled(String provider) {
		status = 1;
	}

	@Override
	public void onProviderDisabled(String provider) {
		status = 0;
	}

	@Override
	public void onStatusChanged(String provider, int s, Bundle extras) {
	}
}
