/*
 * Shows one place's details and a map marker, and lets the user add the place as a stop of a trip.
 * onCreate first copies intent extras into fields, then binds views and fills them and the map
 * from those fields, wires the click handlers, and finally requests Google Place Details for
 * placeId; that reply overwrites the text views when it arrives. Tapping the add button can first
 * look up travel time and distance from the previous stop's coordinates through Tool.
 * addTravelPlace then posts the stop to the server and shows a result dialog; on success,
 * confirming it opens TravelDetailActivity.
 */
package com.elvadex.karditravel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationDetailActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backImageView;
    private TextView titleTextView;
    private TextView moreTextView;
    private TextView websiteTextView, addressTextView, displayNameTextView, phoneNumberTextView, openTimeTextView;
    private Button addButton;
    /**
     * Trip the place is added to; when empty the add button is hidden, and it is sent unencoded as
     * the first form field.
     */
    private String travelSeq;
    private String latitude;
    private String longitude;
    private String displayName;
    private String address;
    private String phoneNumber;
    private String website;
    private String placeId;
    private String startTime;
    /**
     * Coordinates of the trip's previous stop; only when both are non-empty does the add action
     * look up time and distance from there.
     */
    private String latitudeLast;
    private String longitudeLast;
    private GoogleMap map;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Stays false if the intent has no extras, because getDataModel then assigns nothing; with
     * extras it defaults to true.
     */
    private boolean browseMode;
    private Context context;
    private String dayOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_detail);
        context = this;

        getDataModel();
        bindView();
        setViewStatus();
        setAction();
        updateView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected  void onStop(){
        super.onStop();
    }


    /**
     * Missing keys fall back to defaults: dayOrder "1", latitude "25.2", longitude "121.3",
     * browseMode true, and an empty string for every other field.
     */
    private void getDataModel() {
        Bundle extras = null;
        if (!Tool.isEmpty(getIntent())) {
            extras = getIntent().getExtras();
        }
        if (extras != null) {
            travelSeq = extras.getString("travelSeq", "");
            latitudeLast = extras.getString("latitudeLast", "");
            longitudeLast = extras.getString("longitudeLast", "");
            dayOrder = extras.getString("dayOrder", "1");
            startTime = extras.getString("startTime", "");
            address = extras.getString("address", "");
            displayName = extras.getString("displayName", "");
            latitude = extras.getString("latitude", "25.2");
            longitude = extras.getString("longitude", "121.3");
            website = extras.getString("website", "");
            phoneNumber = extras.getString("phoneNumber", "");
            placeId = extras.getString("placeId", "");
            browseMode = extras.getBoolean("browseMode", true);
        }
    }

    private void bindView() {
        backImageView = findView(R.id.imageView_title_left);
        titleTextView = findView(R.id.textView_title);
        moreTextView = findView(R.id.textView_title_right);

        websiteTextView = findView(R.id.textView_website);
        addressTextView = findView(R.id.textView_address);
        displayNameTextView = findView(R.id.textView_displayName);
        phoneNumberTextView = findView(R.id.textView_phone_number);
        openTimeTextView = findView(R.id.textView_open_time);

        addButton = findView(R.id.button_add);

        // SupportMapFragment.getMap can return null, so the map calls in setViewStatus sit in try
        // blocks and the final camera move checks for null.
        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
                R.id.map)).getMap();
    }

    private void setViewStatus() {
        titleTextView.setText("景點");
        moreTextView.setText("");

        displayNameTextView.setText(displayName);
        addressTextView.setText(address);
        websiteTextView.setText("" + (website.contains("http://") ? website : ""));
        phoneNumberTextView.setText("" + phoneNumber);

        // The add button stays visible only when a trip is known and browseMode is true.
        if(Tool.isEmpty(travelSeq) || !browseMode){
            addButton.setVisibility(View.GONE);
        }

        // When map is null the first call throws, and the catch shows the "Not find Google Map"
        // alert instead of leaving the screen unexplained.
        try {
            map.setMyLocationEnabled(true);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.getUiSettings().setRotateGesturesEnabled(true);
            map.getUiSettings().setZoomGesturesEnabled(true);

        } catch (Exception e) {
            Tool.getAlert(context, "Message", "Not find Google Map", null).show();
            e.printStackTrace();
        }
        // Parsed outside any try block, so a latitude or longitude that is not a number throws out
        // of setViewStatus.
        LatLng l = new LatLng(Double.valueOf("" + latitude), Double.valueOf("" + longitude));
        try {
            map.addMarker(new MarkerOptions().
                    position(l).title("" + displayName)).showInfoWindow();
            LatLng myLocationLatLng = Tool.getMyLocation(
                    context,
                    new LatLng(
                            Double.valueOf(latitude),
                            Double.valueOf(longitude)));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocationLatLng, 16.0f));

        } catch (Exception e) {
            e.printStackTrace();
        }


        LatLngBounds.Builder pointBuilder = new LatLngBounds.Builder();

        // This runs after the try block and overrides the camera move made inside it. The view
        // therefore always ends centred on the place at zoom 15, even when the marker step failed;
        // without a map there is no camera to move.
        if (map != null)
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(l, 15));
    }

    private void setAction() {
        backImageView.setOnClickListener(this);
        moreTextView.setOnClickListener(this);
        addButton.setOnClickListener(this);
    }


    /**
     * Dispatches on each view's tag string rather than its id, so the tags set in the layout must
     * be exactly "back", "add" or "more".
     */
    @Override
    public void onClick(View v) {
        String tag = v.getTag().toString();
        switch (tag) {
            case "back":
                finish();
                break;
            case "add":
                // With a previous place, look up travel time and distance from it first
                if (!Tool.isEmpty(latitudeLast) && !Tool.isEmpty(longitudeLast)) {
                    Tool.PlaceCallBack callBackListener = new Tool.PlaceCallBack() {
                        @Override
                        public void onResult(String[] result) {
                            // The callback's first element becomes the arrival time and the second
                            // the distance, matching addTravelPlace(time, distance).
                            addTravelPlace(result[0], result[1]);
                        }
                    };
                    Tool.getPlaceAtoBInfo(context,
                            latitudeLast, longitudeLast, latitude, longitude, "", callBackListener);
                } else {
                    // Without a previous stop, the place is posted with empty time and distance.
                    addTravelPlace("", "");
                }
                break;
            // The right-hand title text is cleared in setViewStatus, and a tap on it does nothing.
            case "more":
                break;

        }
    }

    /**
     * Builds a client with the Places geo-data and place-detection APIs; its connected callback
     * only passes the bundle to Tool.print.
     */
    private void enableGoogleApi() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnected(Bundle bundle) {
                        Tool.print(bundle);
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {

                    }


                })
                .build();
    }

    /**
     * Posts this place as a stop of travelSeq. The time is sent as arrivalTime and the distance as
     * distance. Free-text fields and the website are URL-encoded, while travelSeq, latitude,
     * longitude and placeId are appended as they are. imageUrl is always sent empty.
     */
    private void addTravelPlace(String time, String distance){

        // Stays null if building the string throws, and the request below is then sent with that
        // null parameter.
        String parameter = null;
        try {
            parameter = "travelSeq=" + travelSeq
                    + "&imageUrl="
                    + "&displayName=" + URLEncoder.encode(displayName, "utf8")
                    + "&address=" + URLEncoder.encode(address, "utf8")
                    + "&distance=" + URLEncoder.encode(distance, "utf8")
                    + "&website=" + URLEncoder.encode(website.contains("http://") ? website : "", "utf8")
                    + "&phoneNumber=" + URLEncoder.encode(phoneNumber, "utf8")
                    + "&latitude=" + latitude
                    + "&longitude=" + longitude
                    + "&startTime=" + URLEncoder.encode(startTime, "utf8")
                    + "&arrivalTime=" + URLEncoder.encode(time, "utf8")
                    + "&dayOrder=" + URLEncoder.encode(dayOrder, "utf8")
                    + "&placeId=" + placeId


            ;
        } catch (Exception e) {
            if (Debug.LOG_FLAG)
                e.printStackTrace();

        }
        if (Debug.LOG_FLAG)
            Log.e("addTravel(parameter)", "" + parameter);
        // The form string goes to ServerUrl.ADD_TRAVEL_DETAIL; the first listener handles a reply,
        // the second a network or server error.
        Tool.volleyRequest(
                context,
                ServerUrl.ADD_TRAVEL_DETAIL,
                parameter,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Created before parsing so it is always shown at the end; if the reply is
                        // not JSON or has no status, it appears with no title and no button.
                        final AlertDialog mAlertDialog = new AlertDialog.Builder(context).create();
                        if (Debug.LOG_FLAG)
                            Log.w("TAG", response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            String status = obj.getString("status");
                            // Only the exact status "success" counts; confirming then opens the
                            // trip detail screen and closes this one.
                            if (!Tool.isEmpty(status) && status.equals("success")) {
                                mAlertDialog.setTitle("新增成功");
                                mAlertDialog.setButton("確定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Tool.toActivity(context, TravelDetailActivity.class, null, true);
                                        finish();
                                    }
                                });
                            } else {
                                // The server's "message" is shown after the title; if it is
                                // missing, the exception skips the button and only the failure
                                // title appears.
                                mAlertDialog.setTitle("新增失敗");
                                mAlertDialog.setMessage("message:" +
                                        obj.getString("message"));
                                mAlertDialog.setButton("確定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        return;
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        mAlertDialog.show();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.e("TAG", error.getMessage(), error);
                        // Any transport error shows the same "system under maintenance, try again
                        // later" dialog, whatever the cause.
                        Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", LocationDetailActivity.this);
                    }
                });
    }

    /**
     * Asks the Place Details service for placeId with Traditional Chinese results; nothing here
     * handles a failed request, so the values from the intent stay on screen.
     */
    private void updateView(){
        Tool.googlePlaceAPI_WEB(
                context,
                Tool.PLACE_API.DETAIL,
                new String[]{"placeid", "language"},
                new String[]{placeId, "zh-TW"},
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if (Debug.LOG_FLAG) {
                            System.out.println(response);
                        }
                        try {
                            JSONObject obj = new JSONObject(response.trim());
                            // Fields are applied only for status "OK"; each one present in
                            // "result" replaces what setViewStatus showed, and absent ones leave
                            // it as it was.
                            if (obj.getString("status").equals("OK")) {
                                JSONObject results = obj.getJSONObject("result");
                                //name
                                if (results.has("name")) {
                                    String title = results.getString("name");
                                    displayNameTextView.setText(title);
                                }
                                //opening_hours
                                if (results.has("opening_hours")) {
                                    JSONObject opening_hours = results.getJSONObject("opening_hours");
                                    JSONArray weekDayArray = opening_hours.getJSONArray("weekday_text");
                                    String businessTime = "";
                                    for (int i = 0; i < weekDayArray.length(); i++) {
                                        // Each weekday line ends with a newline, so two entries
                                        // "Mon: 9–5" and "Tue: 9–5" display as two lines followed
                                        // by an empty one.
                                        businessTime += weekDayArray.getString(i) + "\n";
                                    }
                                    openTimeTextView.setText(businessTime);
                                }
                                //formatted_phone_number
                                if (results.has("formatted_phone_number")) {
                                    String phone = results.getString("formatted_phone_number");
                                    phoneNumberTextView.setText(phone);
                                }
                                //formatted_address
                                if (results.has("formatted_address")) {
                                    String addr = results.getString("formatted_address");
                                    addressTextView.setText(addr);
                                }
                                //website
                                if (results.has("website")) {
                                    String site = results.getString("website");
                                    websiteTextView.setText(site);
                                }


                            }
                        } catch (Exception e) {
                            if (Debug.LOG_FLAG) {
                                e.printStackTrace();
                            }
                            // A parse failure only shows a toast when Debug.SHOW_ERROR is set;
                            // otherwise it is silent.
                            if(Debug.SHOW_ERROR) {
                                Toast.makeText(
                                        context,
                                        "Excetion:" +
                                                e.getCause(),
                                        Toast.LENGTH_SHORT).show();


                            }
                        }
                    }
                }
        );
    }
}
