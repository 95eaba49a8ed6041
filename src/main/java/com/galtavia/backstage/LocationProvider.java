/*
 * Serves one-shot location lookups to listeners queued by wanted precision. asyncGetLocation
 * queues a listener and either shows a settings dialog when GPS is off, answers from a cached fix
 * under 20 minutes old, joins a running lookup, or starts one through requestFineLocation. A
 * lookup always begins with the GPS provider; the timeout runnable then fails GPS listeners and
 * falls back to the network provider, and on a second expiry fails everyone. The location listener
 * hands the first fix accurate to under 10000 m to both queues. locationManagerMode doubles as the
 * busy flag shared by all these paths.
 */
package com.galtavia.backstage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class LocationProvider {

	public enum Precision {
		NETWORK_PRECISION, GPS_PRECISION
	}

	/**
	 * Error codes passed to LocationProviderListener.onFailed.
	 */
	public static final int ERR_LOCATION_TIMEOUT = 1;
	public static final int ERR_LOCATIONMANAGER_FAILED = 2;
	public static final int ERR_GPS_DISABLED = 3;

	private LocationManager locationManager;
	/**
	 * Provider name of the running lookup, or null when idle; a non-null value makes new callers
	 * wait on the running lookup.
	 */
	private String locationManagerMode;
	private Handler timeoutTimer;
	/**
	 * Last delivered fixes, reused as a cache by asyncGetLocation while younger than 20 minutes.
	 */
	private Location previousGpsLocation, previousNetworkLocation;
	/**
	 * Pending listeners by precision; each queue is cleared after notifying it, so a listener is
	 * answered at most once per queuing.
	 */
	private ArrayList<LocationProviderListener> listenersGps, listenersNetwork;

	public interface LocationProviderListener {
		void onLocation(Location location);

		void onFailed(int errCode);

		/**
		 * Chooses the queue, whether GPS must be enabled, and the 30 s or 120 s timeout.
		 */
		Precision getWantedPrecision();
	}

	public LocationProvider(Context context) {
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		listenersGps = new ArrayList<LocationProvider.LocationProviderListener>();
		listenersNetwork = new ArrayList<LocationProvider.LocationProviderListener>();
	}

	/**
	 * Returns true when a lookup was started or joined, false when the dialog was shown, a cached
	 * fix was delivered synchronously, or starting the lookup failed.
	 */
	public boolean asyncGetLocation(final Context context,
			final LocationProviderListener listener) {
		if (listener.getWantedPrecision() == Precision.GPS_PRECISION
				&& listener != null) {
			listenersGps.add(listener);
		} else if (listener != null) {
			listenersNetwork.add(listener);
		}
		boolean success = true;
		
		if (listener.getWantedPrecision() == Precision.GPS_PRECISION
				&& !locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			/*
			 * Location settings dialog
			 */
			new AlertDialog.Builder(context)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.Location_settings_question)
					.setPositiveButton(R.string.Yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Intent myIntent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									context.startActivity(myIntent);
								}
							})
					.setNegativeButton(R.string.Cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// Cancelling fails this listener and drops every queued GPS
									// listener without notifying the others.
									if (listener != null)
										listener.onFailed(ERR_GPS_DISABLED);
									listenersGps.clear();
								}
							}).show();
			success = false;
		} else {

			// a request is already running; the listener gets served by it
			if (locationManagerMode != null) {
				return true;
			}
			// A fresh cached fix answers every queued listener of that precision, not only this
			// one, before returning.
			if (listener.getWantedPrecision() == Precision.NETWORK_PRECISION
					&& previousNetworkLocation != null
					&& isLocationStillValid(previousNetworkLocation)) {
				Iterator<LocationProviderListener> iter = listenersNetwork
						.iterator();
				while (iter.hasNext()) {
					iter.next().onLocation(previousNetworkLocation);
				}
				listenersNetwork.clear();
				return false;
			} else if (listener.getWantedPrecision() == Precision.GPS_PRECISION
					&& previousGpsLocation != null
					&& isLocationStillValid(previousGpsLocation)) {
				Iterator<LocationProviderListener> iter = listenersGps
						.iterator();
				while (iter.hasNext()) {
					iter.next().onLocation(previousGpsLocation);
				}
				listenersGps.clear();
				return false;
			}

			// No usable cache: start a lookup, which begins with GPS even for network-precision
			// listeners.
			success = requestFineLocation(listener);
		}
		return success;

	}

	protected boolean requestFineLocation(LocationProviderListener listener) {
		boolean success;
		try {
			// register us for the fast and accurate location update
			locationManagerMode = LocationManager.GPS_PROVIDER;
			// GPS updates every 1000 ms with no minimum distance.
			locationManager.requestLocationUpdates(locationManagerMode, 1000,
					0, locationListener);
			Log.d("Backstage", "fetching fine location...");
			// setup timeout timer, dropping the timeout of a lookup this one restarts
			if (timeoutTimer != null)
				timeoutTimer.removeCallbacks(locationTimeoutHandler);
			timeoutTimer = new Handler();
			// Example: a network-precision caller waits 30 000 ms for GPS before falling back; a
			// GPS caller waits 120 000 ms.
			long timeout = 30000;
			if(listener.getWantedPrecision() == Precision.GPS_PRECISION)
				timeout = 120000;
			timeoutTimer.postDelayed(locationTimeoutHandler, timeout);
			success = true;
		} catch (Exception e) {
			// Any failure resets the busy flag and both queues so the next call starts afresh;
			// only the passed listener is told.
			e.printStackTrace();
			if (listener != null)
				listener.onFailed(ERR_LOCATIONMANAGER_FAILED);
			locationManagerMode = null;
			listenersGps.clear();
			listenersNetwork.clear();
			success = false;
		}
		return success;
	}

	private boolean isLocationStillValid(Location loc) {
        Date dt = new Date();
        // 20 * 60 * 1000 = 1 200 000 ms, so a fix stamped at 12:00 stays valid until just before
        // 12:20 by the device clock.
        return dt.getTime() < (loc.getTime() + (20 * 60 * 1000));
	}

	public void removeLocationRequestFor(
			LocationProviderListener locationListenerToRemove) {
		// The running lookup keeps going even if no listeners remain.
		if(listenersGps.contains(locationListenerToRemove))
			listenersGps.remove(locationListenerToRemove);
		if(listenersNetwork.contains(locationListenerToRemove))
			listenersNetwork.remove(locationListenerToRemove);
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////
	// internal stuff - nothing to customize below
	// ///////////////////

	// Gets called if the timeout elapses before a location update is
	// received.
	protected Runnable locationTimeoutHandler = new Runnable() {
		public void run() {
			// First expiry is the GPS phase: GPS listeners fail, network listeners stay queued and
			// get a 30 000 ms network attempt on the same Handler.
			if (LocationManager.GPS_PROVIDER.equals(locationManagerMode)) {
				Log.d("Backstage",
						"fine location failed, trying network location...");
				Iterator<LocationProviderListener> iter = listenersGps
						.iterator();
				while (iter.hasNext()) {
					iter.next().onFailed(ERR_LOCATION_TIMEOUT);
				}
				listenersGps.clear();
				locationManager.removeUpdates(locationListener);
				// ----- failed, try network positioning (requirements are
				// lower)
				locationManagerMode = LocationManager.NETWORK_PROVIDER;
				locationManager.requestLocationUpdates(locationManagerMode,
						1000, 0, locationListener);
				timeoutTimer.postDelayed(locationTimeoutHandler, 30000);
			} else {
				// ---- everything, including coarse positioning, has failed
				Log.d("Backstage", "even network location failed.");

				locationManager.removeUpdates(locationListener);

				// return to activity; GPS listeners queued during the network attempt fail too

				Iterator<LocationProviderListener> iter = listenersNetwork
						.iterator();
				while (iter.hasNext()) {
					iter.next().onFailed(ERR_LOCATION_TIMEOUT);
				}
				listenersNetwork.clear();
				iter = listenersGps.iterator();
				while (iter.hasNext()) {
					iter.next().onFailed(ERR_LOCATION_TIMEOUT);
				}
				listenersGps.clear();
				locationManagerMode = null;
				timeoutTimer = null;
			}
		}
	};

	protected LocationListener locationListener = new LocationListener() {

		public void onLocationChanged(Location location) {
			Log.d("Backstage", "got location " + location);
			// Fixes without accuracy, or with 10000 m or worse, are ignored and updates keep
			// coming until a usable fix or the timeout.
			if (!location.hasAccuracy())
				return;
			float acc = location.getAccuracy();
			if (acc < 10000) {

				// ---- we got a proper location!
				if (timeoutTimer != null) {
					timeoutTimer.removeCallbacks(locationTimeoutHandler);
					timeoutTimer = null;
				}
				locationManager.removeUpdates(this);

				// Every accepted fix refreshes the network cache, but only a GPS-phase fix
				// refreshes the GPS cache.
				previousNetworkLocation = location;
				if (LocationManager.GPS_PROVIDER.equals(locationManagerMode))
					previousGpsLocation = location;
				
				// GPS listeners queued during the network phase also receive this network fix.
				Iterator<LocationProviderListener> iter = listenersGps
						.iterator();
				while (iter.hasNext()) {
					iter.next().onLocation(location);
				}
				listenersGps.clear();
				
				iter = listenersNetwork.iterator();
				while (iter.hasNext()) {
					iter.next().onLocation(location);
				}
				listenersNetwork.clear();

				// Marks the provider idle so the next asyncGetLocation starts a new lookup.
				locationManagerMode = null;
			}
		}

		public void onProviderEnabled(String provider) {
			Log.d("Backstage", "Location provider " + provider + " enabled.");
			// Restarts a GPS lookup for waiting GPS listeners; the first one only decides the 120
			// 000 ms timeout.
			if(LocationManager.GPS_PROVIDER.equals(provider) && listenersGps.size() > 0)
				requestFineLocation(listenersGps.get(0));
		}

		public void onProviderDisabled(String provider) {
			Log.d("Backstage", "Location provider " + provider + " disabled.");
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d("Backstage", "Location provider " + provider
					+ " status changed to " + status);
		}
	};
}
