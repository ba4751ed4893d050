/*
 * Shows a travel itinerary on a Google map one day at a time. The itinerary JSON from the
 * launching intent gives the day count and the list of places. A row of day tags picks the day,
 * and a list shows that day's places. Picking a day makes the adapter filter its places by day and
 * redraw the map: one marker per place, plus one directions request for each pair of consecutive
 * places whose step end points are joined by coloured lines. Markers are rebuilt in list order on
 * each redraw, so a tapped row at position n opens marker n's info window.
 */
package com.elvadex.karditravel;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapActivity extends BaseActivity implements View.OnClickListener {

	// 工具
	private Context context;
	/**
	 * Zoom level used for every camera move, whether to a place or to the current location.
	 */
	private int MAP_ZOOM = 15;
	/**
	 * Line width in screen pixels given to every route polyline.
	 */
	private int POLYLINE_WIDTH = 11;

	// View宣告
	private ImageView backImageView;
	private TextView titleTextView;
	private TextView moreTextView;
	private LinearLayout dayTagLayout;
	/**
	 * One tag per day; tag i selects day i + 1.
	 */
	private TextView[] dayTagTextView;

	private ListView listView;

	// ListView
	private ListViewAdapter adapter;
	private Travel travel;

	// MAPGoogle
	private GoogleApiClient mGoogleApiClient;
	private GoogleMap map;
	/**
	 * Rebuilt by reflashMarker for the selected day; entry i matches row i of the list.
	 */
	private MarkerOptions[] markerOptionsesArray;
	private Marker[] markerArray;
	private PolygonOptions[][] polygonOptionses;

	// View資料
	private int totalDays;
	private String address, displayName, website;

	// 其他資料
	private String latitudeLast, longitudeLast, travelData, travelSeq;
	/**
	 * Stays null when the intent carried no travel data or it failed to parse, which leaves the
	 * adapter empty.
	 */
	private JSONArray placeArray;
	private boolean browseMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_mode);

		context = this;
		getDataModel();
		bindView();
		setViewStatus();
		setAction();

		// Draws the day 1 markers and lines. This only works once bindView has obtained the map.
		// Tag 0 is highlighted when the travel data gave at least one day.
		adapter.changedDay(1);
		if (dayTagTextView.length > 0)
			dayTagTextView[0].setBackgroundColor(getResources().getColor(R.color.select_deep_orange));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * 內部類別：行程各地點資訊
	 */
	class Place {
		public String placeSeq;

		public String address;
		public String arrivalTime;
		public String stayTime;
		public String displayName;
		/**
		 * Day this place belongs to, matched against the selected day, which counts from 1.
		 */
		public int orderDay;
		/**
		 * Taken from the list size just before the place is added, so a place that fails to parse
		 * is skipped and takes no index.
		 */
		public int index; // 在dataList中的位置
		/**
		 * Kept as text from the JSON and parsed to a double each time a LatLng is built.
		 */
		public String longitude;
		public String latitude;
		public String placeId;
	}

	/**
	 * Missing extras default to empty strings. When travelData parses, totalDays and placeArray
	 * are set; otherwise they stay at 0 and null, and no day tags or places are shown.
	 */
	private void getDataModel() {
		Bundle bundle = null;
		if (!Tool.isEmpty(getIntent())) {
			bundle = getIntent().getExtras();
		}
		if (bundle != null) {
			bundle = getIntent().getExtras();
			travelSeq = bundle.getString("travelSeq", "");
			travelData = bundle.getString("travelData", "");
			travel = Utils.bindTravelData(travelData);
			address = bundle.getString("address", "");
			displayName = bundle.getString("displayName", "");

			if (!Tool.isEmpty(travelData)) {
				try {
					JSONObject obj = new JSONObject(travelData);
					// getInt and getJSONArray throw when a key is missing, so the catch leaves the
					// later fields unset.
					totalDays = obj.getInt("totalDays");
					placeArray = obj.getJSONArray("travelDetails");
					dayTagTextView = new TextView[placeArray.length()];
				} catch (Exception e) {
					if (Debug.LOG_FLAG) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void bindView() {

		backImageView = findView(R.id.imageView_title_left);
		titleTextView = findView(R.id.textView_title);
		moreTextView = findView(R.id.textView_title_right);
		dayTagLayout = findView(R.id.layout_day_tag);
		listView = findView(R.id.listView);

		// Sized from totalDays rather than from the number of places, so a day with no places
		// still gets a tag.
		dayTagTextView = new TextView[totalDays];
		for (int i = 0; i < dayTagTextView.length; i++) {
			dayTagTextView[i] = new TextView(context);
			dayTagTextView[i].setWidth((int) (Tool.getScreenWidth(context) * 0.333)); // 螢幕寬的三分之一
			dayTagTextView[i].setHeight((int) Tool.dpToPx(context, 40));
			dayTagTextView[i].setText("第" + (i + 1) + "天"); // 第?天
			dayTagTextView[i].setTextColor(Color.WHITE);
			dayTagTextView[i].setGravity(Gravity.CENTER);

			// Final copy of the loop index so the listener knows which tag it belongs to.
			final int selectDay = i;
			dayTagTextView[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Every tag is cleared before the chosen one is coloured, so only one stays
					// highlighted.
					for (TextView tv : dayTagTextView) {
						tv.setBackgroundColor(Color.TRANSPARENT); // 移除backgroundColor
					}
					dayTagTextView[selectDay].setBackgroundColor(getResources()
							.getColor(R.color.select_deep_orange));

					adapter.changedDay(selectDay + 1);
				}
			});

			dayTagLayout.addView(dayTagTextView[i]);
		}

		// 初始：建立地圖物件
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/**
	 * Sets the title and map controls, creates the list adapter, then centres the camera on day
	 * 1's first place or on the device location.
	 */
	private void setViewStatus() {
		titleTextView.setText("地圖模式");
		moreTextView.setText("");

		// When the map is null, the calls below throw and the user sees an alert instead; the
		// camera, markers and lines are then left out.
		try {
			map.setMyLocationEnabled(true);
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			map.getUiSettings().setZoomControlsEnabled(true); // 縮放比例條
			map.getUiSettings().setMyLocationButtonEnabled(true); // 我的位置按鈕
			map.getUiSettings().setCompassEnabled(true); // 指南針
			map.getUiSettings().setRotateGesturesEnabled(true); // 旋轉
			map.getUiSettings().setZoomGesturesEnabled(true); // 放大

		} catch (Exception e) {
			Tool.getAlert(context, "Message", "Not find Google Map", null).show();
			e.printStackTrace();
		}

		// Created before the null map check, so setAction and onCreate get an adapter even when
		// there is no map.
		adapter = new ListViewAdapter(context, placeArray);
		if (map == null) return;
		// The camera moves to the first place only when day 1 has more than one place. With one or
		// none it uses Tool.getMyLocation, passing fixed coordinates. Example: a day 1 with a
		// single place centres here on the device location, and reflashMarker then animates to
		// that place.
		if (adapter != null && adapter.getCount() > 1) {

			Place place = (Place) adapter.getItem(0);
			LatLng firstPoint = new LatLng(Double.valueOf(place.latitude),
					Double.valueOf(place.longitude));
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(firstPoint, MAP_ZOOM));

		} else {
			// 地圖可視範圍（現在位置）
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(
					Tool.getMyLocation(context, new LatLng(25.1, 121.2)), MAP_ZOOM));
		}
	}

	/**
	 * Attaches the adapter made in setViewStatus, so it must run after that method.
	 */
	private void setAction() {

		backImageView.setOnClickListener(this);
		listView.setAdapter(adapter);
	}

	/**
	 * ListView
	 */
	class ListViewAdapter extends BaseAdapter {
		/**
		 * dataList holds every parsed place; selectList holds the selected day's places in JSON
		 * order and feeds both the rows and the markers. Both stay null when no array is given.
		 */
		private ArrayList<Place> dataList, selectList;
		private int selectDay;
		private Context context;

		ListViewAdapter(Context context, JSONArray jsonArray) { // 建構子
			this.context = context;
			selectDay = 1;
			if (jsonArray != null) {
				dataList = new ArrayList<Place>();
				selectList = new ArrayList<Place>();
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						JSONObject data = jsonArray.getJSONObject(i);

						Place onePlace = new Place();
						onePlace.index = dataList.size();
						onePlace.displayName = data.getString("displayName");
						onePlace.orderDay = data.getInt("dayOrder");
						onePlace.arrivalTime = data.getString("arrivalTime");
						onePlace.stayTime = data.getString("stayTime");
						onePlace.placeSeq = data.getString("placeSeq");
						onePlace.longitude = data.getString("longitude");
						onePlace.latitude = data.getString("latitude");
						onePlace.address = data.getString("address");
						onePlace.placeId = data.getString("placeId");

						dataList.add(onePlace);

						// Fills day 1 during parsing, so the list has rows before changedDay is
						// first called.
						if (onePlace.orderDay == selectDay) {
							selectList.add(onePlace);
						}
					} catch (Exception e) {
						if (Debug.LOG_FLAG) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		/**
		 * Returns zero when no array was given, so an empty list is shown instead of failing.
		 */
		public int getCount() {
			return (selectList == null) ? 0 : selectList.size();
		}

		public Object getItem(int position) {
			return (selectList.get(position));
		}

		public long getItemId(int position) {
			return (0);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			final Place thisItemPlace = selectList.get(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.row_travel_map, parent,
						false);
			}

			// 景點名稱
			TextView name = (TextView) convertView.findViewById(R.id.textView_displayName);
			name.setText(thisItemPlace.displayName);

			convertView.setOnClickListener(new View.OnClickListener() { // 點選景點
						@Override
						public void onClick(View v) {
							if (map == null) return;
							// Works because markerArray is built from this same selectList in the
							// same order, so row n maps to marker n.
							markerArray[position].showInfoWindow();

							LatLng firstPoint = new LatLng(Double.valueOf(thisItemPlace.latitude),
									Double.valueOf(thisItemPlace.longitude));
							map.animateCamera(CameraUpdateFactory
									.newLatLngZoom(firstPoint, MAP_ZOOM));
						}
					});

			return convertView; // 回傳設置好的view
		}

		/**
		 * Refilters all places for the chosen day, refreshes the rows and redraws the map.
		 * Example: with places on days 1, 1 and 2, changedDay(2) leaves one row and one marker and
		 * draws no lines.
		 */
		public void changedDay(int choose) { // 依照當前日期改變selectList
			selectDay = choose;
			if (selectList != null)
				selectList.clear();

			if (dataList != null) {
				for (int i = 0; i < dataList.size(); i++) {
					if (dataList.get(i).orderDay == selectDay) {
						selectList.add(dataList.get(i));
					}
				}
			}
			notifyDataSetChanged();

			reflashMarker(selectList);
		}
	}

	/**
	 * reflashMarker
	 */
	private void reflashMarker(ArrayList<Place> placeSet) {
		// Clearing first removes the previous day's markers and lines. With no places the map is
		// simply left empty.
		if (map == null) return;
		map.clear();

		if (placeSet != null && placeSet.size() >= 1) {
			markerOptionsesArray = new MarkerOptions[placeSet.size()];
			markerArray = new Marker[placeSet.size()];

			for (int i = 0; i < markerOptionsesArray.length; i++) {
				LatLng point = new LatLng(Double.valueOf(placeSet.get(i).latitude),
						Double.valueOf(placeSet.get(i).longitude));

				markerOptionsesArray[i] = new MarkerOptions().position(point)
						.title(placeSet.get(i).displayName).snippet(placeSet.get(i).address);
				markerArray[i] = map.addMarker(markerOptionsesArray[i]);
			}
			reflashLine(placeSet);
			LatLng firstPoint = new LatLng(Double.valueOf(placeSet.get(0).latitude),
					Double.valueOf(placeSet.get(0).longitude));
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(firstPoint, MAP_ZOOM));
		}
	}

	/**
	 * reflashLine
	 */
	private void reflashLine(ArrayList<Place> placeSet) {

		if (placeSet != null && placeSet.size() >= 2) {
			// One slot per leg: n places give n - 1 legs, each running from place i to place i +
			// 1.
			polygonOptionses = new PolygonOptions[placeSet.size() - 1][];

			for (int i = 0; i < polygonOptionses.length; i++) {
				final LatLng point_1 = new LatLng(Double.valueOf(placeSet.get(i).latitude),
						Double.valueOf(placeSet.get(i).longitude));
				final LatLng point_2 = new LatLng(Double.valueOf(placeSet.get(i + 1).latitude),
						Double.valueOf(placeSet.get(i + 1).longitude));

				// Colours cycle over seven values, so leg 7 reuses leg 0's colour.
				final int color = getLineColor(i);
				final int day = adapter.selectDay;

				String URL = "http://maps.googleapis.com/maps/api/directions/json";
				// Coordinates go into the query as decimal text; driving mode makes the route
				// follow roads.
				String parameter = "origin=" + point_1.latitude + "," + point_1.longitude + "&"
						+ "destination=" + point_2.latitude + "," + point_2.longitude + "&"
						+ "sensor=false&mode=driving";

				// Responses can arrive in any order. Each leg draws only its own points in its own
				// colour, so the order does not matter; a leg of a day no longer selected is dropped.
				Tool.volleyRequest(context, URL, parameter, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (day != adapter.selectDay) return;
						// 畫線
						List<LatLng> pointList = new ArrayList<LatLng>();
						pointList.add(point_1); // 起點
						try {
							JSONObject json = new JSONObject(response.trim());
							// Only the first route and its first leg are used; each step's end
							// point becomes one vertex of the line.
							JSONArray stepArray = json.getJSONArray("routes").getJSONObject(0)
									.getJSONArray("legs").getJSONObject(0).getJSONArray("steps");
							for (int j = 0; j < stepArray.length(); j++) {
								JSONObject step = stepArray.getJSONObject(j);
								JSONObject step_end = step.getJSONObject("end_location");
								LatLng stepPoint = new LatLng(
										Double.valueOf(step_end.getString("lat")),
										Double.valueOf(step_end.getString("lng")));
								pointList.add(stepPoint); // 中間點
							}
						} catch (Exception e) {
							// On an empty or malformed response the points gathered so far are
							// kept, so at worst a straight line from start to end is drawn.
							e.printStackTrace();
						}
						pointList.add(point_2); // 終點

						// Draws one two-point polyline per consecutive pair; a leg with s steps
						// gives s + 1 segments.
						for (int k = 0; k < pointList.size() - 1; k++) {
							map.addPolyline(new PolylineOptions().add(pointList.get(k),
									pointList.get(k + 1)).width(POLYLINE_WIDTH).color(color));
						}
					}
				}, null);
			}
		}
	}

	/**
	 * 取得線的指定顏色
	 */
	private int getLineColor(int index) {
		int color = 0;

		// The index modulo 7 picks the colour, all with alpha 225; for example, index 9 gives 2,
		// yellow.
		int cycleMod = index % 7;
		switch (cycleMod) {
		case 0:
			color = Color.argb(225, 255, 10, 10); // 紅
			break;
		case 1:
			color = Color.argb(225, 255, 165, 10); // 橙
			break;
		case 2:
			color = Color.argb(225, 255, 255, 20); // 黃
			break;
		case 3:
			color = Color.argb(225, 10, 255, 30); // 綠
			break;
		case 4:
			color = Color.argb(225, 10, 10, 255); // 藍
			break;
		case 5:
			color = Color.argb(225, 43, 10, 255); // 靛
			break;
		case 6:
			color = Color.argb(225, 87, 10, 255); // 紫
			break;
		}
		return color;
	}

	@Override
	public void onClick(View v) {
		// A view tagged "back" finishes the activity; "more" does nothing.
		switch (v.getTag().toString()) {
		case "back":
			finish();
			break;

		case "more":

			break;

		}
	}

}
