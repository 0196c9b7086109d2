package io.prirevo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * ConnectionChangeReceiver is a broadcastReceiver, and it checks connection state of device.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo;
			boolean wifiConnected = false;
			boolean mobileConnected = false;

			SpratAndroidActivity sp = SpratAndroidActivity.getInstance();
			if(sp!=null){
				// WiFi is checked first and takes precedence over mobile
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// getNetworkInfo may return null on devices without that network type; such a
				// type is treated as not connected.
				if(netInfo == null || netInfo.getState() != NetworkInfo.State.CONNECTED) {
					netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);	
					if(netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED){
						mobileConnected = true;
					}
				}
				else{
					wifiConnected = true;
				}
				// Reports 0 for none, 1 for mobile and 2 for WiFi. Nothing is sent when no
				// activity instance exists.
				int returnState = 0;
				
				if(wifiConnected){
					returnState = 2;
				}
				else if(mobileConnected){
					returnState = 1;
				}
				sp.connectionChanged(returnState);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
