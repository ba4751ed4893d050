/*
 * Screen for picking a place to add to a trip. On open it loads Google Places nearby results
 * around the coordinate from Tool.getMyLocation, and the search fields switch it to a Places text
 * search by city, by name or by both. Both request paths parse the JSON reply into Data_Place
 * rows, give each row a distance string, and append the rows to ListViewAdapter, which loads each
 * thumbnail through the Volley queue. The shared fields nextPageToken, nowSearch and nowType
 * record the last reply, so onScroll can request the next page of the same search. Tapping a row
 * sends the trip fields from the launching intent, plus the chosen place, to
 * LocationDetailActivity.
 */
package com.elvadex.karditravel;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is itself the listener for clicks, for list scrolling and for keyboard actions in
 * both search fields.
 */
public class LocationActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener, TextView.OnEditorActionListener {

    private Context context;
    /**
     * Trip context from the launching intent's extras. Each field stays null when there are no
     * extras and becomes "" when its key is missing. A row click forwards only the non-empty ones.
     */
    private String travelSeq, latitudeLast, longitudeLast, dayOrder, startTime;
    /**
     * State of the last reply. nextPageToken is the token for the next page, or "" when there is
     * none or it was already requested. nowSearch holds the text query, or "" for a nearby search.
     * nowType is the type sent with the last nearby request.
     */
    private String nextPageToken, nowType, nowSearch;
    private ImageView backImageView;
    private TextView titleTextView, moreTextView;
    private ImageButton searchButton;
    private ListView listView;
    private ListViewAdapter adapter;
    private RelativeLayout loadingLayout;
    private Spinner typeSpinner;
    private EditText searchCityEditText, searchNameEditText;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Written only inside getSearchPlace; no other method of this class reads it.
     */
    private LatLng nowSearchLatlng = null ;

    /*--------------------------------------------------------------------------
    *   Activity
    ----------------------------------------------------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        context = this;
        // The order matters: getDataModel creates the adapter that setAction binds to the list,
        // and bindView must fill the view fields before setViewStatus and setAction use them.
        getDataModel();
        bindView();
        setViewStatus();
        setAction();
        enableGoogleApi();
       // First page on open: with an empty keyword this is a nearby search with a 1000 m radius,
       // no type and no page token.
       getMyPlaceNearBy("", "", "");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /*--------------------------------------------------------------------------
*   初始化
----------------------------------------------------------------------------*/
    private void getDataModel() {
        // Empty strings here mean "no pending page" and "last search was nearby", so onScroll does
        // nothing until a reply sets a token.
        nextPageToken = "";
        nowSearch = "";
        nowType = "";
        Bundle bundle = null;
        if (!Tool.isEmpty(getIntent())) {
            bundle = getIntent().getExtras();
        }

        if (bundle != null) {
            // The "" default means a missing key gives an empty string rather than null.
            travelSeq = bundle.getString("travelSeq", "");
            latitudeLast = bundle.getString("latitudeLast", "");
            longitudeLast = bundle.getString("longitudeLast", "");
            dayOrder = bundle.getString("dayOrder", "");
            startTime = bundle.getString("startTime", "");
        }
        adapter = new ListViewAdapter(context);
    }

    private void bindView() {
        backImageView = findView(R.id.imageView_title_left);
        titleTextView = findView(R.id.textView_title);
        moreTextView = findView(R.id.textView_title_right);
        searchButton = findView(R.id.imageButton_search);
        listView = findView(R.id.listView);
        loadingLayout = findView(R.id.layout_loading);

        typeSpinner = findView(R.id.spinner_type);
        // The spinner is hidden, but its selected position still picks the type in onEditorAction
        // and in its own listener.
        typeSpinner.setVisibility(View.GONE);

        searchCityEditText = findView(R.id.editText_searchCity);
        searchNameEditText = findView(R.id.editText_searchName);
    }

    private void setViewStatus() {
        // Keeps the keyboard closed when the screen opens, even though the layout contains two
        // EditTexts.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        titleTextView.setText("尋找景點");
        moreTextView.setText("");
    }

    private void setAction() {
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        backImageView.setOnClickListener(this);
        moreTextView.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // A type change starts a new search only when at least one search field has text,
                // as Tool.isEmpty judges it.
                if (!Tool.isEmpty(searchCityEditText) || !Tool.isEmpty(searchNameEditText)) {
                    // The spinner position indexes R.array.array_place_type, so that array must
                    // have at least as many entries as the spinner.
                    String type = getResources().getStringArray(R.array.array_place_type)[typeSpinner.getSelectedItemPosition()];
                    search(type);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        searchCityEditText.setOnEditorActionListener(this);
        searchNameEditText.setOnEditorActionListener(this);
    }

    /*--------------------------------------------------------------------------
    *   Action Listener
    ----------------------------------------------------------------------------*/

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
            // DONE and SEARCH are handled alike. Any other action, or both fields empty, returns
            // false so the IME's default handling still runs.
            case EditorInfo.IME_ACTION_SEARCH:
                if (!Tool.isEmpty(searchCityEditText) || !Tool.isEmpty(searchNameEditText)) {
                    String type = getResources().getStringArray(R.array.array_place_type)[typeSpinner.getSelectedItemPosition()];
                    search(type);
                    Tool.hideKeyboard(this, v);
                    handled = true;
                }
                break;
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by the view's tag string, not by its id, so every view given this listener
        // must carry one of these tags.
        switch (v.getTag().toString()) {
            case "back":
                finish();
                break;
            case "search":
                // The search button sends an empty type, while the keyboard action sends the
                // spinner's type.
                search("");
                break;
            case "more":
                break;
            default:
                break;
        }
        // Runs after any click, including "back".
        Tool.hideKeyboard(this, v);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Next page loads when the last or second-to-last row is visible and a token is pending.
        // For example, with 20 rows, first visible 15 and 4 visible, 19 >= 19 triggers it.
        // Clearing the token right away stops repeated scroll callbacks from requesting the same
        // page before the response sets a new token. The token pages the search that issued it:
        // a text search leaves its query in nowSearch, a nearby one leaves it empty.
        if (firstVisibleItem + visibleItemCount >= totalItemCount - 1 && !Tool.isEmpty(nextPageToken)) {
            if (Tool.isEmpty(nowSearch))
                getMyPlaceNearBy(nowSearch, nowType, nextPageToken);
            else
                getSearchPlace(nowSearch, nowType, nextPageToken);
            nextPageToken = "";
        }
    }

    /*--------------------------------------------------------------------------
   *   Method
----------------------------------------------------------------------------*/
    private void search(String type) {
        // A new search drops the pending token and the old rows before the request goes out, so a
        // late onScroll cannot page the previous query.
        nextPageToken = "";
        nowSearch = "";
        adapter.clear();
        adapter.notifyDataSetChanged();

        String city = searchCityEditText.getText().toString();
        String name = searchNameEditText.getText().toString();

        // Choosing the query: city "Tainan" with an empty name searches "Tainan"; city "Tainan"
        // with name "temple" searches "Tainan+temple"; both fields empty falls back to a nearby
        // search around the fixed coordinate passed to Tool.getMyLocation.
        if (Tool.isEmpty(city) && Tool.isEmpty(name)) {
            getMyPlaceNearBy("", "", "", Tool.getMyLocation(context, new LatLng(25.047269671510442, 121.51754379272461)));
        } else if (Tool.isEmpty(city)) {
            getSearchPlace(name, type, "");
        } else if (Tool.isEmpty(name)) {
            getSearchPlace(city, type, "");
        } else {
            // getSearchPlace URL-encodes the whole string, so the joining "+" is sent as "%2B",
            // not as a space: "Tainan+temple" becomes "Tainan%2Btemple".
            getSearchPlace(city + "+" + name, type, "");
        }
    }

    private void enableGoogleApi() {
        // Builds a client with the Places geo-data and place-detection APIs; onConnected only
        // prints the connection bundle.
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

    private void getSearchPlace(final String searchName, final String type, final String nextToken) {
        String search = "";
        try {
            // If encoding throws, search stays "" and the request goes out with an empty query.
            search = URLEncoder.encode(searchName, "utf8");
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Text search with a fixed zh-TW language. An empty nextToken asks for the first page, and
        // a stored token asks for the page after it.
        Tool.googlePlaceAPI_WEB(context, Tool.PLACE_API.TEXT_SEARCH, new String[]{"query", "pagetoken", "language"}, new String[]{search, nextToken, "zh-TW"}, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Recording the query makes onScroll page this text search rather than a nearby
                // one.
                nowSearch = searchName;
                try {
                    JSONObject obj = new JSONObject(response.trim());
                    JSONArray array = obj.getJSONArray("results");

                    if (array == null || array.length() < 1) {

                        if (nextToken.equals("")) {
                            JSONObject location = array.getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
                            nowSearchLatlng = new LatLng(Double.valueOf(location.getString("lat")), Double.valueOf(location.getString("lng")));
                            if (Debug.LOG_FLAG)
                                Log.e("search nearby", "(" + nowSearchLatlng.latitude + "," + nowSearchLatlng.longitude + ")");
                            getMyPlaceNearBy(searchName, type, nextToken, nowSearchLatlng);
                        }
                    } else {
                        try {
                            // A reply without next_page_token throws here, and the catch then
                            // leaves "", which ends paging for this query.
                            nextPageToken = obj.getString("next_page_token");
                        } catch (Exception e) {
                            nextPageToken = "";
                        }

                        // Rows are appended, not replaced, so pages build up in the list until
                        // search() clears it.
                        for (int i = 0; i < array.length(); i++) {
                            Data_Place data = new Data_Place();
                            JSONObject object = array.getJSONObject(i);
                            data.displayName = object.getString("name");
                            try {
                                // Rows without formatted_address show an empty address instead of
                                // failing the whole reply.
                                data.address = object.getString("formatted_address");
                            } catch (Exception e) {
                                data.address = "";
                            }
                            data.placeId = object.getString("place_id");

                            JSONObject location = object.getJSONObject("geometry").getJSONObject("location");
                            data.latLng = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
                            // Distance is measured from the current location, not from the
                            // searched city.
                            data.distance = distanceTo(data.latLng);

                            try {
                                JSONObject photo = object.getJSONArray("photos").getJSONObject(0);
                                // Uses the first photo's reference to build a thumbnail URL capped
                                // at 90 px wide. A result without photos throws inside this try,
                                // so imageUrl and website stay unset and the row keeps its
                                // placeholder image.
                                data.imageUrl = "https://maps.googleapis.com/maps/api/place/photo?maxwidth=90&photoreference=" + photo.getString("photo_reference") + "&key=YOUR_PLACES_API_KEY";
                                data.website = photo.getJSONArray("html_attributions").get(0).toString();

                            } catch (Exception e1) {
                            }
                            // ArrayAdapter.add notifies the list by default, so each row shows up
                            // as it is added.
                            adapter.add(data);
                        }
                    }
                } catch (Exception e) {
                    // Any parse failure in this reply shows a "no data" toast, and the reference
                    // point reverts to the location from Tool.getMyLocation.
                    Toast.makeText(context, "查無資料", Toast.LENGTH_SHORT).show();
                    nowSearchLatlng = Tool.getMyLocation(context, new LatLng(25.047269671510442, 121.51754379272461));
                }
            }
        });
    }

    /**
     * From the device (or the screen's fixed coordinate) to the place, e.g. "350 m" or "1.6 km".
     */
    private String distanceTo(LatLng latLng) {
        LatLng here = Tool.getMyLocation(context, new LatLng(25.047269671510442, 121.51754379272461));
        float[] metres = new float[1];
        Location.distanceBetween(here.latitude, here.longitude, latLng.latitude, latLng.longitude, metres);
        // The size check comes before rounding: 999.6 m passes the < 1000 test and rounds to "1000
        // m", while 1567 m gives "1.6 km". Locale.US keeps the decimal separator a dot whatever
        // the device locale.
        return metres[0] < 1000 ? Math.round(metres[0]) + " m" : String.format(Locale.US, "%.1f km", metres[0] / 1000);
    }

    private void getMyPlaceNearBy(final String searchName, final String type, final String nextToken) {
        // Uses the same fixed fallback coordinate as search() and distanceTo.
        LatLng mylatLon = Tool.getMyLocation(context, new LatLng(25.047269671510442, 121.51754379272461));
        getMyPlaceNearBy(searchName, type, nextToken, mylatLon);
    }

    private void getMyPlaceNearBy(final String searchName, final String type, final String nextToken, LatLng latLon) {
        // The overlay stays visible until the reply arrives; both the early return for empty
        // results and the normal end hide it.
        loadingLayout.setVisibility(View.VISIBLE);
        // Each parameter keeps a fixed slot. On the radius path, slots 1 and 2 stay null in both
        // arrays.
        String[] key = new String[7];
        String[] value = new String[7];

        if (Tool.isEmpty(searchName)) {
            //沒有使用關鍵字搜尋
            key[0] = "radius";
            // Without a keyword the search is bounded by a 1000 m radius around latLon.
            value[0] = "1000";
        } else {
            //有使用關鍵字搜尋
            key[0] = "rankby";
            // With a keyword, results are ranked by distance and the keyword goes in slot 2,
            // replacing the radius parameter.
            value[0] = "distance";
            key[1] = "distance";
            value[1] = "5000";
            key[2] = "keyword";
            value[2] = searchName;
        }

        //景點種類
        key[3] = "type";
        value[3] = type;

        //頁數
        key[4] = "pagetoken";
        value[4] = nextToken;

        String lang = Locale.getDefault().getLanguage();
        key[5] = "language";
        // Only bare "zh" is mapped to "zh-TW". Other languages, such as "en", are sent as the
        // device reports them.
        if(lang.equals("zh"))lang="zh-TW";
        value[5] = lang;

        //定位
        key[6] = "location";
        // Sent as "lat,lng", for example "25.04,121.51".
        value[6] = latLon.latitude + "," + latLon.longitude;

        Tool.googlePlaceAPI_WEB(context, Tool.PLACE_API.NEARBY_SEARCH, key, value, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("onResponse", "" + response);
                try {
                    JSONObject obj = new JSONObject(response.trim());
                    // Set only after the reply parses, so a failed reply keeps the previous type
                    // for paging.
                    nowType = type;

                    try {
                        // Read before the results check, so an empty last page still clears any
                        // token.
                        nextPageToken = obj.getString("next_page_token");
                    } catch (Exception e) {
                        nextPageToken = "";
                    }

                    JSONArray array = obj.getJSONArray("results");
                    // An empty page shows the "no more data" toast and returns before
                    // notifyDataSetChanged, leaving rows from earlier pages in place.
                    if (array == null || array.length() == 0) {
                        Toast.makeText(context, "已查無資料", Toast.LENGTH_SHORT).show();
                        loadingLayout.setVisibility(View.GONE);
                        return;
                    }
                    for (int i = 0; i < array.length(); i++) {
                        Data_Place data = new Data_Place();
                        JSONObject object = array.getJSONObject(i);
                        data.displayName = object.getString("name");
                        try {
                            // Nearby results carry "vicinity" rather than "formatted_address".
                            // When it is missing, the address is left unset.
                            data.address = object.getString("vicinity");
                        } catch (Exception e) {

                        }
                        data.placeId = object.getString("place_id");

                        JSONObject location = object.getJSONObject("geometry").getJSONObject("location");
                        data.latLng = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
                        data.distance = distanceTo(data.latLng);

                        try {
                            JSONObject photo = object.getJSONArray("photos").getJSONObject(0);
                            data.imageUrl = "https://maps.googleapis.com/maps/api/place/photo?maxwidth=90&photoreference=" + photo.getString("photo_reference") + "&key=YOUR_PLACES_API_KEY";
                            data.website = photo.getJSONArray("html_attributions").get(0).toString();

                        } catch (Exception e) {
                        }
                        adapter.add(data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Also runs after a parse failure, so the list and the loading overlay still end
                // in a consistent state.
                adapter.notifyDataSetChanged();
                loadingLayout.setVisibility(View.GONE);

            }
        });
    }


    /*--------------------------------------------------------------------------
    *   ListView
    ----------------------------------------------------------------------------*/
    class ListViewAdapter extends ArrayAdapter<Data_Place> {

        /**
         * List adapter for Data_Place rows. It inflates row_nearby_place, reuses each row's
         * ViewHolder, and fetches thumbnails through Volley.
         */
        private final Context context;
        private final LayoutInflater layoutInflater;
        private ViewHolder holder;

        private RequestQueue mQueue;

        public ListViewAdapter(Context context) {
            // The resource id -1 is never used, because getView inflates its own layout.
            super(context, -1);
            this.context = context;
            this.layoutInflater = LayoutInflater.from(context);
            // The app's one Volley queue carries every thumbnail request.
            mQueue = Tool.requestQueue(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled view is reused only if its tag is a ViewHolder; otherwise a fresh row is
            // inflated and tagged.
            if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = layoutInflater.inflate(R.layout.row_nearby_place, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            Data_Place data = getItem(position);
            // The holder remembers its current position, so both the image callback and the row
            // click refer to the row now shown.
            holder.index = position;
            holder.address.setText("" + data.address);
            holder.name.setText("" + data.displayName);
            holder.distance.setText("" + data.distance);

            // The placeholder is set before each load, so a recycled row does not keep the
            // previous place's picture while its new image downloads.
            holder.image.setImageResource(R.drawable.ic_face_white_24dp);
            // Each bind starts a new request that captures this position. A row scrolled past may
            // therefore have several requests in flight, and only the one whose position still
            // matches is applied.
            ImageLoaderHelper oneTaskLoaderHelper = new ImageLoaderHelper(position, holder);
            oneTaskLoaderHelper.loading(mQueue, data.imageUrl);

            return convertView;
        }

        /**
         * Holds the row's views and doubles as the click listener for the whole row.
         */
        class ViewHolder implements View.OnClickListener {
            ImageView image;
            TextView distance, name, address;
            public int index;

            ViewHolder(View rootView) {
                image = (ImageView) rootView.findViewById(R.id.imageView_placeImage);
                distance = (TextView) rootView.findViewById(R.id.textView_distance);
                name = (TextView) rootView.findViewById(R.id.textView_placeName);
                address = (TextView) rootView.findViewById(R.id.textView_placeAddress);
                rootView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                //加入景點
                Bundle bundle = new Bundle();
                // Resolves the place by the stored index at click time, not by the position that
                // was bound when the holder was created.
                Data_Place data = getItem(index);

                // Trip fields are copied only when non-empty, so the detail screen sees them as
                // absent rather than blank.
                if (!Tool.isEmpty(travelSeq)) bundle.putString("travelSeq", travelSeq);
                if (!Tool.isEmpty(latitudeLast)) bundle.putString("latitudeLast", latitudeLast);
                if (!Tool.isEmpty(longitudeLast)) bundle.putString("longitudeLast", longitudeLast);
                if (!Tool.isEmpty(dayOrder)) bundle.putString("dayOrder", dayOrder);
                if (!Tool.isEmpty(startTime)) bundle.putString("startTime", startTime);

                // Coordinates travel as strings, matching how latitudeLast and longitudeLast
                // arrive in this screen.
                bundle.putString("placeId", data.placeId);
                bundle.putString("address", data.address);
                bundle.putString("displayName", "" + data.displayName);
                bundle.putString("latitude", "" + data.latLng.latitude);
                bundle.putString("longitude", "" + data.latLng.longitude);
                Tool.toActivity(context, LocationDetailActivity.class, bundle, false);
            }
        }

        /**
         * Ties one thumbnail request to the position it was started for, so a reply can be checked
         * against the holder's current index.
         */
        class ImageLoaderHelper {
            int index;
            ViewHolder holder;

            ImageLoaderHelper(int set, ViewHolder holder_res) {
                index = set;
                holder = holder_res;
            }

            void loading(RequestQueue mQueue, String imageUrl) {
                // The decoded image is capped at 90×90. A null decode config leaves the bitmap
                // decoder's default format.
                ImageRequest request = new ImageRequest(imageUrl,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap bitmap) {
                                // skip if the row has been recycled for another position
                                if (holder.index == ImageLoaderHelper.this.index)
                                    holder.image.setImageBitmap(bitmap);
                            }
                        },
                        90, 90,
                        null,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On failure, the row shows the same placeholder that getView sets
                                // before loading.
                                holder.image.setImageResource(R.drawable.ic_face_white_24dp);
                            }
                        });
                // 5000 ms timeout and zero retries: each thumbnail gets exactly one attempt.
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Requests run on the shared queue from the constructor; replies are delivered on
                // the main thread, where views can be touched.
                mQueue.add(request);
            }
        }
    }
}
