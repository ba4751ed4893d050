/*
 * Shows where each member of a trip is on a Google Map and links to the trip's other screens.
 * onCreate reads the trip extras, sets up the map and camera, then calls update. The server's
 * reply to update is parsed into Partner objects and handed to reflashMarker, which redraws every
 * marker. The to* methods pass the same three extras on, so the next screen can rebuild the same
 * trip state.
 */
package com.elvadex.karditravel;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PartnerActivity extends ActionBarActivity implements View.OnClickListener {
	/**
	 * Zoom used to recenter after markers are drawn; the first camera move in onCreate uses 16
	 * instead.
	 */
	private int MAP_ZOOM = 15;
	private Context context;
	private GoogleMap map;
	private String travelSeq, travelData;
	private Travel travel;
	private boolean browseMode;
	/**
	 * Parallel arrays: index i matches partner i of the last reply. Both are replaced on every
	 * redraw.
	 */
	private MarkerOptions[] markerOptionsesArray;
	private Marker[] markerArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_partner);
		context = this;
		// Without extras, travelSeq and travelData stay null and browseMode keeps its field
		// default of false. With extras, a missing browseMode key defaults to true.
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();
			travelSeq = bundle.getString("travelSeq", "");
			travelData = bundle.getString("travelData", "");
			travel = Utils.bindTravelData(travelData);
			browseMode = bundle.getBoolean("browseMode", true);
			if (Debug.LOG_FLAG) {
				if (browseMode == true) {
					Tool.Msg(context, "瀏覽模式");
				}
			}
		}
		// Get Map Fragment From activity_partner.xml
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// If any of these setup calls throws, an alert is shown, but onCreate still goes on to the
		// camera move and the data request.
		try {
			// 允許顯示自我位置選項
			map.setMyLocationEnabled(true);
			// 允許顯示zoom控制元件
			map.getUiSettings().setZoomControlsEnabled(true);
			// 允許透過手勢旋轉
			map.getUiSettings().setRotateGesturesEnabled(true);
			// 允許透過手勢縮放
			map.getUiSettings().setZoomGesturesEnabled(true);
		} catch (Exception e) {
			Tool.getAlert(context, "Message", "Not find Google Map", null).show();
			e.printStackTrace();
		}
		// Kept in its own try so that a camera failure does not stop the back button and the
		// marker load from being set up.
		try {
			// Animate the camera to the current location with a zoom of 16.
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(Tool.getMyLocation(context, new LatLng(25.1, 121.2)), 16));
		} catch (Exception e) {
			e.printStackTrace();
		}

		ImageView ivBack = (ImageView) findViewById(R.id.imageViewBack);
		ivBack.setOnClickListener(this);
		Log.e("PartnerActivity", "travelSeq = " + travelSeq);
		// Markers appear only later, when the reply to this request arrives.
		update(travelSeq);
	}

	@Override
	public void onClick(View v) {

		Log.v("log", "viewid =" + v.getId());

		switch (v.getId()) {
		case R.id.imageViewBack:
			Tool.toActivity(this, MainActivity.class, null, false);
			break;
		default:
			break;
		}
	}

	/**
	 * Each of these handlers packs the extras that onCreate reads. It navigates and finishes only
	 * when its Debug flag is on; otherwise the tap does nothing.
	 */
	public void toShop(View view) {
		Bundle bundle = new Bundle();
		bundle.putString("travelSeq", travelSeq);
		bundle.putString("travelData", travelData);
		bundle.putBoolean("browseMode", browseMode);
		if (Debug.FUNCTION_SHOP) {
			Tool.toActivity(context, ShopActivity.class, bundle, true);
			finish();
		}
	}

	public void toPhoto(View view) {
		Bundle bundle = new Bundle();
		bundle.putString("travelSeq", travelSeq);
		bundle.putString("travelData", travelData);
		bundle.putBoolean("browseMode", browseMode);
		if (Debug.FUNCTION_PHOTO) {
			Tool.toActivity(context, PhotoActivity.class, bundle, true);
			finish();
		}
	}

	public void toTravelDetail(View view) {
		Bundle bundle = new Bundle();
		bundle.putString("travelSeq", travelSeq);
		bundle.putString("travelData", travelData);
		bundle.putBoolean("browseMode", browseMode);
		if (Debug.FUNCTION_TRAVEL) {
			Tool.toActivity(context, TravelDetailActivity.class, bundle, true);
			finish();
		}
	}

	/**
	 * Finishes this screen and opens a new one with the same extras, which runs update again and
	 * redraws markers from fresh data.
	 */
	public void toPartner(View view) {
		Bundle bundle = new Bundle();
		bundle.putString("travelSeq", travelSeq);
		bundle.putString("travelData", travelData);
		bundle.putBoolean("browseMode", browseMode);
		if (Debug.FUNCTION_PARTNER) {
			Tool.toActivity(context, PartnerActivity.class, bundle, true);
			finish();
		}
	}

	public void toNotify(View view) {
		Bundle bundle = new Bundle();
		bundle.putString("travelSeq", travelSeq);
		bundle.putString("travelData", travelData);
		bundle.putBoolean("browseMode", browseMode);
		if (Debug.FUNCTION_NOTIFY) {
			Tool.toActivity(context, NotifyActivity.class, bundle, true);
			finish();
		}
	}

	private void update(String travelSeq) {
		String param = "travelSeq=" + travelSeq;
		Tool.volleyRequest(context, ServerUrl.FIND_PARTNER_LOCATION, param, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					if (Debug.LOG_FLAG)
						Log.e("FIND_PARTNER_LOCATION", "" + response);
					JSONObject obj = new JSONObject(response);
					// getJSONArray throws if memberList is absent. The catch below only prints the
					// error, so the map is left as it was.
					JSONArray json_memberList = obj.getJSONArray("memberList");
					// An empty list skips the redraw, so markers from an earlier load would
					// remain.
					if(json_memberList.length() >= 1){
						ArrayList<Partner> set = new ArrayList<Partner>();
						// getString throws on any missing field, so one incomplete member drops
						// the whole batch and nothing is redrawn.
						for (int i = 0; i < json_memberList.length(); i++) {
							JSONObject obj_partner = json_memberList.getJSONObject(i);
							Partner partner = new Partner();
							partner.index = i;
							partner.userImage = obj_partner.getString("userImage");
							partner.displayName = obj_partner.getString("nickName");
							partner.latitude = obj_partner.getString("latitude");
							partner.longitude = obj_partner.getString("longitude");
							set.add(partner);
						}
						// reflashMarker runs inside this try, so a coordinate that fails to parse
						// there is also caught and printed here.
						reflashMarker(set);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				Tool.getAlert(context, "Shop add ", "VolleyError:" + error.getLocalizedMessage(), null).show();
			}
		});

	}

	/**
	 * The map is cleared before markers are added. So if Double.valueOf throws on member k, only
	 * members 0 to k-1 stay drawn. For example, with three members where the second's latitude
	 * cannot be parsed, only the first marker is shown.
	 */
	private void reflashMarker(ArrayList<Partner> partnerSet) {
		// 清除全部的Marker
		map.clear();
		// 加入案點Marker
		if (partnerSet != null) {
			if(partnerSet.size() >= 1){
				markerOptionsesArray = new MarkerOptions[partnerSet.size()];
				markerArray = new Marker[partnerSet.size()];
				for (int i = 0; i < markerOptionsesArray.length; i++) {
					LatLng temp_latlng = new LatLng(Double.valueOf(partnerSet.get(i).latitude), Double.valueOf(partnerSet.get(i).longitude));
					markerOptionsesArray[i] = new MarkerOptions().position(temp_latlng).title(partnerSet.get(i).displayName);
					markerArray[i] = map.addMarker(markerOptionsesArray[i]);
				}
				// 移動到目前位置為中心
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(Tool.getMyLocation(context, new LatLng(25.1, 121.2)), MAP_ZOOM));
			}
		}
	}

	/**
	 * Plain holder for one member. The coordinates stay as strings until reflashMarker parses
	 * them.
	 */
	class Partner {
		public int index;
		public String userImage;
		public String displayName;
		public String latitude;
		public String longitude;
	}
}
