/*
 * Searches for cafes and restaurants near the device on a background thread and reports only
 * whether the search finished without an exception.
 */
package com.elvadex.karditravel;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class LoadPlaceTask extends AsyncTask<String, String, Boolean> {

	String TAG = "LoadPlaceTask";
	GooglePlace googlePlace;
	private Context context;
	public LoadPlaceTask(Context context) {
		this.context = context;

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	/**
	 * Returns false when anything throws, including a null location from Tool.getMyLocation, which
	 * fails when its latitude is read. The exception text is logged at debug level.
	 */
	@Override
	protected Boolean doInBackground(String... args) {
		Boolean isSuccess;
		googlePlace = new GooglePlace();
		try {
			// Both place types go into one pipe-separated string.
			String types = "cafe|restaurant";
			double radius = 1600;
			LatLng latLng = Tool.getMyLocation(context, null);
			List<Place> listPlace = googlePlace.search(latLng.latitude, latLng.longitude,
					radius, types);
			if (listPlace != null && listPlace.size() > 0) {
				for (Place place : listPlace) {

				}
			}
			isSuccess = true;

		} catch (Exception e) {
			Log.d(TAG, e.toString());
			isSuccess = false;
		}

		return isSuccess;
	}

	@Override
	protected void onPostExecute(Boolean isSuccess) {

	}
}
