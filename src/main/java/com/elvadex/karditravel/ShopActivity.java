/*
 * Runs a travel's shared shopping feature as five pages in one pager: a shop list, a buy page for
 * ordering from one shop, an order summary for that shop, a blank page that leads into the editor,
 * and a shop editor. Buttons move between pages with setCurrentItem, and onPageSelected refills
 * the chosen page from the server through Volley requests, each of which shows loadingLayout while
 * it runs and hides it when its reply or error arrives. The fields shopEdit, itemEdit and canOrder
 * are shared state: a list row sets shopEdit, later pages read it, and network callbacks write
 * into the view fields that were assigned when each page was last built. Pictures go through a
 * system chooser, are resized, saved and posted, and the returned file name is stored on whichever
 * object started the choice.
 */
package com.elvadex.karditravel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The five page constants are the positions the pager adapter builds, matching its fixed count
     * of five; every page switch in this class uses one of them.
     */
    private final int PAGE_SHOP_LIST = 0;//商店列表
    private final int PAGE_SHOP_BUY = 1;//購買清單
    private final int PAGE_SHOP_ORDER = 2;//訂單總覽
    private final int PAGE_SHOP_NONE = 3;//空白頁,執商店用
    private final int PAGE_SHOP_EDIT = 4;//商店修改
    /**
     * Request code given to startActivityForResult in showFileChooser and matched again in
     * onActivityResult to recognise the picked picture.
     */
    private int PICK_IMAGE_REQUEST = 900;
    private int TAKE_PICTURE_REQUEST = 901;
    private String addShopImageFile = null;
    private String photoUploadJson = null;
    private String travelSeq;
    private String travelData;
    /**
     * Read from the intent and handed on unchanged to the sibling screens; inside this class it
     * only decides the debug toast.
     */
    private boolean browseMode;
    private DisableScrollViewPager pager;
    private ListView shopListView;
    private ListView buyListView;
    private ListView addShopListView;
    private ListView totalOrderListView;
    private TextView title;
    private TextView titleRight;
    private ImageView titleRightImg;
    private ImageView backIcon;

    private TextView shopNameTextView;
    private TextView totalOrderShopNameTextView;
    private TextView shopDescriptTextView;
    private TextView totalOrderShopDescriptTextView;

    private BuyShopItemListAdapter buyListAdapter;
    private AddShopItemListAdapter addShopListAdapter;

    /**
     * Holds the last picked and resized picture; getParams in uploadImage reads this field when
     * the request body is built, so it must still hold that picture at that moment.
     */
    private Bitmap bitmap;
    private Context context;
    private Travel travel;
    /**
     * True when the travel's owner id equals the signed-in user id; it hides the remove buttons on
     * shop rows and the manage, page-switch and order controls on the buy page for everyone else.
     */
    private boolean isManager;
    /**
     * The shop all pages act on: a row click or a remove click sets it, the list page's title
     * action clears it to start a new shop, and the editor fills it before saving. Pages check it
     * for null before reading it.
     */
    private Data_Shop shopEdit;
    /**
     * Parsed result of the last list load; set to null when the reply fails to parse, which makes
     * the list's title action open the blank page instead of the editor.
     */
    private Data_Shop[] shopList;
    /**
     * Holds either the user's order lines filled by loadUserOrder, which the order button sends,
     * or the filtered editor rows when a shop is saved; whichever ran last is what it contains.
     */
    private Data_ShopItem[] itemEdit;
    private Data_Order orderEdit;
    /**
     * Mirrors the server's shopStatus, where "0" means ordering is open; flashCanOrder turns it
     * into visible controls.
     */
    private boolean canOrder;
    /**
     * Overlay shown at the start of every server request and hidden in each reply and error
     * handler.
     */
    private RelativeLayout loadingLayout;
    private RelativeLayout deadlineLayout;
    private Button orderButton;
    private Button switchCanOrderButton;

    private RoundCornerNetworkImageView buyShopImageView;
    private RoundCornerNetworkImageView editShopImageView;
    private RoundCornerNetworkImageView totalOrderShopImageView;
    private EditText editTextAddShopName;
    private EditText editTextAddShopDescript;

    /**
     * Receives the uploaded file name; showFileChooser sets it so the upload reply lands on the
     * shop or on the item row that asked for the picture.
     */
    private BaseDataModel saveImageObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Start-up order matters: the intent extras must be read and travel bound before isManager
        // is computed and before any page is built, because page building reads travelSeq,
        // travelData and isManager.
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, even though the editor page holds
        // text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_shop);
        context = this;

        // 接收同旅程資料
        if (getIntent() != null || getIntent().getExtras() != null) {
            // Missing keys fall back to empty strings, and browseMode falls back to true.
            Bundle bundle = getIntent().getExtras();
            travelSeq = bundle.getString("travelSeq", "");
            travelData = bundle.getString("travelData","");
            travel = Utils.bindTravelData(travelData);
            browseMode = bundle.getBoolean("browseMode", true);
            // 瀏覽模式
            if (Debug.LOG_FLAG && browseMode) Tool.Msg(context, "瀏覽模式");
        }
        // travel comes from Utils.bindTravelData on the intent's JSON text, and comparing its
        // owner id with the current user fixes manager rights for every page built afterwards.
        this.isManager = travel.getUser_id().equals(App.getUserID());

        pager = findView(R.id.viewPager);
        // 返回鍵
        backIcon = findView(R.id.imageView_title_left);
        backIcon.setOnClickListener(this);
        title = findView(R.id.title);
        titleRight = findView(R.id.textView_title_right);
        titleRightImg = findView(R.id.imageView_title_right);
        titleRight.setOnClickListener(this);
        titleRightImg.setOnClickListener(this);
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        // With paging turned off, moving between pages in this class happens through the
        // setCurrentItem calls made by buttons and callbacks.
        pager.setPagingEnabled(false);
        // Pages are inflated on demand in instantiateItem, and each build reassigns the activity's
        // view fields, so later callbacks write into the most recently built copy of a page.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Fixed at five, covering the page constants 0 through 4.
                return 5;
            }

            @Override
            public int getItemPosition(Object object) {
                if (object instanceof View) {
                }

                // Returns the base class result, POSITION_UNCHANGED, so existing pages are kept
                // rather than rebuilt when the adapter is notified of a change.
                return super.getItemPosition(object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = null;
                // Each case inflates one page layout, stores the views later code needs in
                // activity fields, and wires the page's own links.
                switch (position) {
                    case PAGE_SHOP_LIST:
                        //商店列表
                        view = inflater.inflate(R.layout.shop_viewpager_2, null);
                        shopListView = (ListView) view
                                .findViewById(R.id.listView);
                        // Page 0 starts its own list load when built, so the list fills on first
                        // display without waiting for onPageSelected.
                        loadShopList(travelSeq, "");
                        break;
                    case PAGE_SHOP_BUY:
                        //購買清單
                        view = inflater.inflate(R.layout.shop_viewpager_3, null);
                        buyListView = (ListView) view
                                .findViewById(R.id.listView);
                        buyShopImageView = (RoundCornerNetworkImageView) view
                                .findViewById(R.id.imageView_shop_photo);
                        shopNameTextView = (TextView) view.findViewById(R.id.textView_shop_name);
                        shopDescriptTextView = (TextView) view.findViewById(R.id.textView_shop_descript);
                        // The order link on the buy page jumps to the summary page, whose
                        // onPageSelected branch loads every order for the selected shop.
                        TextView totalOrder = (TextView) view.findViewById(R.id.textView_order);
                        totalOrder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //全體訂單
                                pager.setCurrentItem(PAGE_SHOP_ORDER);
                            }
                        });
                        final LinearLayout switchPage = (LinearLayout) view.findViewById(R.id.layout_control);
                        orderButton = (Button) view.findViewById(R.id.button_order);
                        deadlineLayout = (RelativeLayout) view.findViewById(R.id.layout_deadline);
                        // The order carries travelSeq, the selected shop id, the user id kept in
                        // shared preferences under "userId", and itemEdit as last filled by
                        // loadUserOrder, which are the same item objects handed to buyListAdapter.
                        orderButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //送出
                                orderEdit = new Data_Order();
                                orderEdit.travelSeq = travelSeq;
                                orderEdit.shopId = shopEdit.shopId;
                                orderEdit.userId = Tool.getSP(context, "userId", "");
                                orderEdit.shopItem = itemEdit;
                                Log.e("order Json", "" + orderEdit.toJsonString());
                                updateOrder(orderEdit.toJsonString());
                            }
                        });
                        // Applies the current canOrder as soon as the order button and deadline
                        // layout exist; the manager check that follows runs after it, so for
                        // non-managers the order button ends up hidden here.
                        flashCanOrder(canOrder);
                        TextView manageShop = (TextView) view.findViewById(R.id.textView_manage_shop);
                        // For anyone but the travel's owner, the manage link, the page-switch row
                        // and the order button are removed from layout.
                        if (!isManager) {
                            // 非經理人不顯示
                            manageShop.setVisibility(View.GONE);
                            switchPage.setVisibility(View.GONE);
                            orderButton.setVisibility(View.GONE);
                        }
                        // Opens the editor only when a shop is selected, so this link edits the
                        // shown shop instead of starting a new one.
                        manageShop.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //管理商店
                                if (shopEdit != null)
                                    pager.setCurrentItem(PAGE_SHOP_EDIT);
                            }
                        });
                        break;
                    case PAGE_SHOP_ORDER:
                        //訂單總覽
                        view = inflater.inflate(R.layout.shop_viewpager_4, null);
                        // The summary page gets its own copies of the shop picture, name and
                        // description views, filled from shopEdit each time the page is selected.
                        totalOrderShopImageView = (RoundCornerNetworkImageView) view
                                .findViewById(R.id.imageView_shop_photo);
                        totalOrderListView = (ListView) view
                                .findViewById(R.id.listView);
                        totalOrderShopNameTextView = (TextView) view.findViewById(R.id.textView_shop_name);
                        totalOrderShopDescriptTextView = (TextView) view.findViewById(R.id.textView_shop_descript);
                        TextView buyList = (TextView) view.findViewById(R.id.textView_buy);
                        TextView totalOrderManageShop = (TextView) view.findViewById(R.id.textView_manage_shop);
                        // Sends the opposite of the current flag to the server; the reply path
                        // reloads the shop so canOrder is taken from the server again rather than
                        // set locally.
                        switchCanOrderButton = (Button) view.findViewById(R.id.button_switch_order);
                        switchCanOrderButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // canOrder切換開啟/關閉
                                updateCanOrder(!canOrder);
                            }
                        });

                        buyList.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //購買清單
                                pager.setCurrentItem(PAGE_SHOP_BUY);
                            }
                        });
                        totalOrderManageShop.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //管理商店
                                if (shopEdit != null)
                                    pager.setCurrentItem(PAGE_SHOP_EDIT);
                            }
                        });

                        // Sets the toggle's label from the current flag now that this page's
                        // switch button exists.
                        flashCanOrder(canOrder);
                        break;
                    case PAGE_SHOP_NONE:
                        //空白頁,執行商店用
                        view = inflater.inflate(R.layout.shop_viewpager_0,
                                null);
                        // The add image on the blank page leads to the editor, and since the
                        // list's title action cleared shopEdit before reaching this page, a new
                        // shop is started.
                        view.findViewById(R.id.imageView_add_item).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pager.setCurrentItem(PAGE_SHOP_EDIT);
                            }
                        });
                        break;
                    case PAGE_SHOP_EDIT:
                        //商店修改
                        view = inflater.inflate(R.layout.shop_viewpager_1, null);
                        editShopImageView = (RoundCornerNetworkImageView) view
                                .findViewById(R.id.imageView_shop_photo);
                        // The frame drawable shows until a picture loads, and taps on the picture
                        // reach this activity's onClick under R.id.imageView_shop_photo, which
                        // makes the shop itself the upload target.
                        editShopImageView.setDefaultImageResId(R.drawable.rect_frame_black_2dp);
                        // 圖片按鈕註冊onClick事件onClick(View view)
                        editShopImageView.setOnClickListener(ShopActivity.this);
                        addShopListView = (ListView) view.findViewById(R.id.listView);
                        // Lets the EditText views inside the item rows take focus so item fields
                        // can be typed into.
                        addShopListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                        // 編輯資料
                        editTextAddShopName = (EditText) view.findViewById(R.id.editText_shopName);
                        editTextAddShopDescript = (EditText) view.findViewById(R.id.editText_shopDesc);
                        // 編輯用
                        if (shopEdit != null) {
                            // Reached only for an existing shop: the header fields are filled
                            // here, and the item rows arrive later when loadShopInfo replaces
                            // addShopListAdapter. For a new shop the else branch builds a fresh
                            // adapter whose photo callback sends the tapped row through
                            // showFileChooser, so the uploaded name is written on that row.
                            RequestQueue mQueue = Tool.requestQueue(context);
                            LruImageCache lruImageCache = LruImageCache.instance();
                            ImageLoader imageLoader = new ImageLoader(mQueue, lruImageCache);
                            editShopImageView.setDefaultImageResId(R.drawable.rect_frame_black_2dp);
                            editShopImageView.setErrorImageResId(R.drawable.rect_frame_black_2dp);
                            editShopImageView.setImageUrl(ServerUrl.IMAGE_PATH + shopEdit.shopImage, imageLoader);
                            editTextAddShopName.setText("" + shopEdit.shopName);
                            editTextAddShopDescript.setText("" + shopEdit.shopDesc);
                        } else {
                            //模板輸入資料
                            addShopListAdapter = new AddShopItemListAdapter(context, -1, new AddPhoto() {
                                @Override
                                void onSelect(BaseDataModel baseDataModel) {
                                    showFileChooser(baseDataModel);
                                }
                            }, travelData);
                        }

                        TextView addTextView = (TextView) view.findViewById(R.id.textView_add);
                        addTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // New blank rows go to the top of the list; the save handler later
                                // drops every row whose name or price is empty.
                                addShopListAdapter.insert(new Data_ShopItem(), 0);
                            }
                        });

                        addShopListView.setAdapter(addShopListAdapter);
                        break;
                }

                // The page view is added to the container and returned as the page key, which
                // isViewFromObject compares by identity.
                container.addView(view, 0);
                return view;
            }

            // Removing the view means the next instantiateItem for this position inflates a new
            // one and rebinds the activity's view fields.
            @Override
            public void destroyItem(View viewPager, int position, Object object) {
                ((ViewPager) viewPager).removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are the inflated views themselves, so identity comparison matches a view
                // to its page.
                return view == object;
            }

            @Override
            public Parcelable saveState() {
                // Returning null saves no pager state, so pages are rebuilt from scratch after a
                // restore.
                return null;
            }
        });

        // Each branch sets the title's right-hand text and icon for the page and reloads what the
        // page shows.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

                //手指開始左右滑動時會觸發的事件
            }

            @Override
            public void onPageSelected(int position) {

                //獲得切換的視角
                Log.e("onPageChangeListener", "onPageSelected(" + position + ")");
                switch (position) {
                    case PAGE_SHOP_LIST:
                        //商店列表
                        titleRight.setText("加入");
                        titleRightImg.setImageDrawable(getResources().getDrawable(
                                R.drawable.icon_edit));
                        // Reloads the list every time the user comes back to page 0, so saved and
                        // deleted shops show up.
                        loadShopList(travelSeq, "");
                        break;
                    case PAGE_SHOP_BUY:
                        //購買清單
                        titleRight.setText("");
                        // The buy page has no right-hand title action, so both text and icon are
                        // cleared.
                        titleRightImg.setImageDrawable(null);

                        // Without a selected shop the buy page keeps whatever it showed before.
                        if (shopEdit != null) {
                            RequestQueue mQueue = Tool.requestQueue(context);
                            LruImageCache lruImageCache = LruImageCache.instance();
                            ImageLoader imageLoader = new ImageLoader(mQueue, lruImageCache);

                            buyShopImageView.setDefaultImageResId(R.drawable.rect_frame_black_2dp);
                            buyShopImageView.setErrorImageResId(R.drawable.rect_frame_black_2dp);
                            buyShopImageView.setImageUrl(ServerUrl.IMAGE_PATH + shopEdit.shopImage, imageLoader);
                            shopNameTextView.setText("" + shopEdit.shopName);
                            shopDescriptTextView.setText("" + shopEdit.shopDesc);
                            // This request fills itemEdit with itemQty for the order button;
                            // loadShopInfo below keeps its items to the editor.
                            loadUserOrder(shopEdit.shopId, App.getUserID());
                            // 重新更新canOrder
                            loadShopInfo(shopEdit.shopId);
                        }
                        break;
                    case PAGE_SHOP_NONE:
                        //空白頁,執商店用
                        titleRight.setText("");
                        // The blank page shows the edit icon; tapping the title there opens the
                        // editor.
                        titleRightImg.setImageDrawable(getResources().getDrawable(
                                R.drawable.icon_edit));
                        break;
                    case PAGE_SHOP_ORDER:
                        //訂單總覽
                        titleRight.setText("");
                        // The check icon is shown here, while the title handler takes no action on
                        // this page.
                        titleRightImg.setImageDrawable(getResources().getDrawable(
                                R.drawable.icon_check));
                        // The header is rebuilt from shopEdit, then loadTotalOrder fetches the
                        // ordered items for this shop within the travel.
                        if (shopEdit != null) {
                            RequestQueue mQueue = Tool.requestQueue(context);
                            LruImageCache lruImageCache = LruImageCache.instance();
                            ImageLoader imageLoader = new ImageLoader(mQueue, lruImageCache);

                            totalOrderShopImageView.setDefaultImageResId(R.drawable.rect_frame_black_2dp);
                            totalOrderShopImageView.setErrorImageResId(R.drawable.rect_frame_black_2dp);
                            totalOrderShopImageView.setImageUrl(ServerUrl.IMAGE_PATH + shopEdit.shopImage, imageLoader);
                            totalOrderShopNameTextView.setText("" + shopEdit.shopName);
                            totalOrderShopDescriptTextView.setText("" + shopEdit.shopDesc);
                            loadTotalOrder(travelSeq, "" + shopEdit.shopId);
                        }
                        break;
                    case PAGE_SHOP_EDIT:
                        //商店修改
                        titleRight.setText("儲存");
                        // On the editor the title action saves, through the PAGE_SHOP_EDIT branch
                        // of onClick.
                        titleRightImg.setImageDrawable(getResources().getDrawable(
                                R.drawable.icon_check));
                        if (shopEdit != null) {
                            RequestQueue mQueue = Tool.requestQueue(context);
                            LruImageCache lruImageCache = LruImageCache.instance();
                            ImageLoader imageLoader = new ImageLoader(mQueue, lruImageCache);

                            editShopImageView.setDefaultImageResId(R.drawable.rect_frame_black_2dp);
                            editShopImageView.setErrorImageResId(R.drawable.rect_frame_black_2dp);
                            editShopImageView.setImageUrl(ServerUrl.IMAGE_PATH + shopEdit.shopImage, imageLoader);
                            editTextAddShopName.setText("" + shopEdit.shopName);
                            editTextAddShopDescript.setText("" + shopEdit.shopDesc);
                            // Refreshes canOrder and rebuilds addShopListAdapter with the shop's
                            // current items, replacing rows left over from a shop edited earlier.
                            loadShopInfo(shopEdit.shopId);

                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                //ViewPager 滑動狀態改變時會觸發的事件
            }
        });
        //開啟的初始頁面
        pager.setCurrentItem(PAGE_SHOP_LIST);

    }

    /**
     * Acts only on a successful pick from the chooser started in showFileChooser that returned a
     * content URI; a cancelled or empty result leaves every field unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //如果是操作 PICK_IMAGE_REQUEST，而且有成功返回值
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The picture is read at full size through MediaStore from the returned URI before any
            // resizing.
            Uri filePath = data.getData();
            try {
                //利用MediaStore媒體資料庫，讀取被選取的圖片資訊
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                // The picture goes through Tool.getBitmapCutCenterRect and then
                // Tool.rotationBitmap with 0 and 480; if either throws, the bitmap as read is
                // scaled to 480 by 360 instead.
                try {
                    bitmap = Tool.getBitmapCutCenterRect(bitmap);
                    bitmap = Tool.rotationBitmap(bitmap, 0, 480);
                } catch (Exception e) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, 480, 360, true);
                }
                // saveImage also starts the upload. A failure while saving is logged and the user
                // told, and in that case nothing is uploaded.
                saveImage(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "照片上傳失敗", Toast.LENGTH_LONG).show();
            }

        }
    }

    //圖片按鈕註冊onClick事件
    @Override
    public void onClick(View view) {
        // One handler serves the title's back icon, both right-hand title controls and the shop
        // picture in the editor, told apart by view id.
        switch (view.getId()) {
            case R.id.imageView_title_left:
                // Back leaves the screen only from the list page; from any other page it returns
                // to the list.
                switch (pager.getCurrentItem()) {
                    case PAGE_SHOP_LIST:
                        //返回
                        toMainActivity(view);
                        break;
                    default:
                        pager.setCurrentItem(PAGE_SHOP_LIST);
                        break;
                }
                break;
            case R.id.textView_title_right:
            case R.id.imageView_title_right:
                // The right-hand title action depends on the page: start a new shop from the list,
                // open the editor from the blank page, nothing on the order summary, and save on
                // the editor.
                switch (pager.getCurrentItem()) {
                    case PAGE_SHOP_LIST:
                        //商店列表
                        shopEdit = null;
                        // shopEdit was cleared just above so the editor treats the next save as a
                        // new shop. shopList is null only after a list reply failed to parse; a
                        // valid but empty list is a zero-length array and still opens the editor.
                        if (shopList != null) {
                            pager.setCurrentItem(PAGE_SHOP_EDIT);
                        } else {
                            pager.setCurrentItem(PAGE_SHOP_NONE);
                        }
                        break;
                    // 空白頁,執商店用
                    case PAGE_SHOP_NONE:
                        pager.setCurrentItem(PAGE_SHOP_EDIT);
                        break;
                    case PAGE_SHOP_ORDER:
                        //訂單總覽
                        break;
                    // Nothing is sent unless both the name and the description pass Tool.isEmpty;
                    // when no shop is selected a new Data_Shop is made, so the same path both adds
                    // and updates a shop.
                    case PAGE_SHOP_EDIT:
                        //商店修改
                        //判斷shopname 不為空
                        if (Tool.isEmpty(editTextAddShopName) || Tool.isEmpty(editTextAddShopDescript)) break;
                        //上傳資料
                        if (shopEdit == null) shopEdit = new Data_Shop();
                        shopEdit.shopName = editTextAddShopName.getText().toString();
                        shopEdit.shopDesc = editTextAddShopDescript.getText().toString();
                        ArrayList<Data_ShopItem> haveItemArrayList = new ArrayList<Data_ShopItem>();
                        // Rows missing either a name or a price are left out. For example, three
                        // rows where one lacks a price send two items; when no row is complete
                        // itemEdit becomes null and the shop is sent with a null item array.
                        int items = addShopListAdapter.getCount();
                        for (int i = 0; i < items; i++) {
                            Data_ShopItem data = addShopListAdapter.getItem(i);
                            if (!Tool.isEmpty(data.itemName) && !Tool.isEmpty(data.itemPrice))
                                haveItemArrayList.add(data);
                        }

                        if (haveItemArrayList.size() == 0) {
                            itemEdit = null;
                        } else {
                            itemEdit = new Data_ShopItem[haveItemArrayList.size()];
                            haveItemArrayList.toArray(itemEdit);
                        }
                        // itemEdit is shared with the buy page, so after a save it holds the
                        // editor's items until loadUserOrder fills it again.
                        shopEdit.shopItem = itemEdit;
                        Log.e("shopItem", "" + shopEdit.toJsonString(travelSeq));
                        // The JSON built by toJsonString with travelSeq goes to uploadShopList,
                        // whose success dialog returns to the list.
                        uploadShopList(shopEdit.toJsonString(travelSeq), "");
                        break;
                }

                break;
            // The shop picture targets shopEdit, creating one when none is selected, so a new shop
            // can get its picture before it is first saved.
            case R.id.imageView_shop_photo:
                //喚起相冊有相片的回覆
                if (shopEdit == null) shopEdit = new Data_Shop();
                showFileChooser(shopEdit);
                break;


        }

    }

    //底下列表
    //商店選單
    public void toShop(View view) {
        // Jumps straight back to the list page, whose onPageSelected reloads the shops.
        pager.setCurrentItem(PAGE_SHOP_LIST);
    }

    //跳至相簿
    public void toPhoto(View view) {
        // Each navigation method passes travelSeq, travelData and browseMode on, opens its target
        // only when its Debug switch is on, and then finishes this screen; with the switch off the
        // call does nothing.
        Bundle bundle = new Bundle();
        bundle.putString("travelSeq", travelSeq);
        bundle.putString("travelData",travelData);
        bundle.putBoolean("browseMode", browseMode);
        if (Debug.FUNCTION_PHOTO) {
            Tool.toActivity(context, PhotoActivity.class, bundle, true);
            ShopActivity.this.finish();
        }
    }

    //旅程設定
    public void toTravelDetail(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("travelSeq", travelSeq);
        bundle.putString("travelData",travelData);
        bundle.putBoolean("browseMode", browseMode);
        if (Debug.FUNCTION_TRAVEL) {
            Tool.toActivity(context, TravelDetailActivity.class, bundle, true);
            ShopActivity.this.finish();
        }
    }

    //網站夥伴
    public void toPartner(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("travelSeq", travelSeq);
        bundle.putString("travelData",travelData);
        bundle.putBoolean("browseMode", browseMode);
        if (Debug.FUNCTION_PARTNER) {
            Tool.toActivity(context, PartnerActivity.class, bundle, true);
            ShopActivity.this.finish();
        }
    }

    //旅程公告
    public void toNotify(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("travelSeq", travelSeq);
        bundle.putString("travelData",travelData);
        bundle.putBoolean("browseMode", browseMode);
        if (Debug.FUNCTION_NOTIFY) {
            Tool.toActivity(context, NotifyActivity.class, bundle, true);
            ShopActivity.this.finish();
        }
    }

    //首頁
    public void toMainActivity(View view) {
        // Opens the main screen with no extras and finishes this one.
        Tool.toActivity(context, MainActivity.class, null, true);
        ShopActivity.this.finish();
    }

    //選取圖片
    private void showFileChooser(BaseDataModel savedData) {
        // Stored before the chooser opens because the picked picture comes back later through
        // onActivityResult, and the upload reply writes the file name onto this object.
        saveImageObject = savedData;
        Intent intent = new Intent();
        //選擇圖片類型
        intent.setType("image/*");
        // ACTION_GET_CONTENT limited to image types lets the user pick from any installed source;
        // the chooser shows the given title.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        //回到Activity結果的函式
        startActivityForResult(Intent.createChooser(intent, "選擇照片"), PICK_IMAGE_REQUEST);
    }

    //儲存圖片
    public void saveImage(Bitmap bmp) throws Exception {
        //取得外部儲存空間路徑
        String path = Environment.getExternalStorageDirectory().toString();
        Log.e("path", path);
        // Writes to upload.png at the root of external storage; FileOutputStream replaces any
        // earlier file of that name, so each pick overwrites the last.
        File file = new File(path, "upload.png");
        OutputStream fOut = new FileOutputStream(file);
        // The stream is flushed and closed before the file is handed to MediaStore, so the full
        // PNG is on disk when it is registered.
        bmp.compress(Bitmap.CompressFormat.PNG, 80, fOut);
        fOut.flush();
        fOut.close();
        //insertImage 參數代入 ContentResolver 物件,儲存圖片路徑,圖片名稱,描述
        MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
        // The upload starts only after the file was written and registered, but it sends the
        // bitmap field, not the saved file.
        uploadImage();

    }

    //上傳圖片
    private void uploadImage() {
        //顯示進度條上傳圖片
        final ProgressDialog loading = ProgressDialog.show(this, "照片上傳中...", "請稍候...", false, false);

        // POSTs to ServerUrl.IMAGE_UPLOAD behind a progress dialog that cannot be cancelled, so
        // the reply or error handler must close it. The retry policy set below allows 1500 × 10 =
        // 15000 ms for one attempt with zero retries, so a slow upload fails once instead of being
        // sent twice.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ServerUrl.IMAGE_UPLOAD,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d("res", s);
                        try {
                            // The reply must be JSON with a fileName field; that name is stored on
                            // saveImageObject through setImageName.
                            JSONObject obj = new JSONObject(s);
                            // obj.getString("fileName") 回傳後的檔名
                            saveImageObject.setImageName(obj.getString("fileName"));
                            // 回傳圖片
                            RequestQueue mQueue = Tool.requestQueue(context);
                            LruImageCache lruImageCache = LruImageCache.instance();
                            ImageLoader imageLoader = new ImageLoader(mQueue, lruImageCache);

                            // The editor picture reloads from shopEdit.shopImage, and the item
                            // list is redrawn so a row that received the name shows its new
                            // picture.
                            if (shopEdit != null)
                                editShopImageView.setImageUrl(ServerUrl.IMAGE_PATH + shopEdit.shopImage, imageLoader);
                            addShopListAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // A reply that fails to parse is only logged; the dialog below still
                            // closes.
                            e.printStackTrace();
                        }
                        loading.dismiss();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        //Showing toast and dismissing the progress dialog
                        Log.e("volleyError", "" + volleyError);
                        // The error's message is shown as a long toast, then the dialog closes so
                        // the screen is usable again.
                        Toast.makeText(context, "" + volleyError.getMessage(), Toast.LENGTH_LONG).show();
                        loading.dismiss();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // getParams runs when Volley builds the request body, so it encodes the bitmap
                // field as it stands then through Utils.getStringImage.
                String image = Utils.getStringImage(bitmap);
                Log.d("image", image);
                //儲存圖片參數
                //Creating parameters
                Map<String, String> params = new Hashtable<String, String>();

                //上傳圖片
                try {
                    params.put("image", image);
                } catch (Exception e) {
                    Log.d("Exp", e.toString());
                }

                // Hashtable refuses null keys and values, so travelSeq and the user id must both
                // be non-null when the body is built.
                params.put("travelSeq", travelSeq);
                params.put("userId", App.getUserID());

                //回傳值
                //返回參數集合
                return params;
            }
        };
        //15000 超過15秒即放棄
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(1500 * 10, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //Getting the app's Request Queue
        //取得App共用的請求佇列
        RequestQueue requestQueue = Tool.requestQueue(this);

        //增加String Request到 請求佇列
        //增加到 requestqueue
        requestQueue.add(stringRequest);
    }


    /**
     * Binds shop rows for page 0 from the array given at construction; getItem and getItemId
     * return placeholders, so clicks find their shop through ShopHolder.index into dataShops
     * instead.
     */
    class ListViewAdapter extends BaseAdapter {
        private final Context context;
        private final LayoutInflater layoutInflater;

        private Data_Shop[] dataShops;

        private RequestQueue mQueue;

        public int getCount() {
            // A null array, which loadShopList passes after a failed parse, shows zero rows.
            return (dataShops != null) ? dataShops.length : 0;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public ListViewAdapter(Context context, Data_Shop[] data) {
            this.context = context;
            this.layoutInflater = LayoutInflater.from(context);
            this.dataShops = data;
            mQueue = Tool.requestQueue(context);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ShopHolder holder;

            // A recycled view is reused only when its tag holds a ShopHolder; otherwise a row is
            // inflated and its holder attached as the tag.
            if (convertView != null && convertView.getTag() != null &&
                    convertView.getTag() instanceof ShopHolder) {
                holder = (ShopHolder) convertView.getTag();
            } else {
                convertView = layoutInflater.inflate(R.layout.row_shop_item, parent, false);
                holder = new ShopHolder(convertView);
                convertView.setTag(holder);
            }

            Data_Shop shopData = dataShops[position];
            // The index is rewritten on every bind, so a recycled row's click and remove handlers
            // act on the shop it now shows.
            holder.index = position;
            convertView.setOnClickListener(holder);
            // 商店LOGO
            RequestQueue mQueue = Tool.requestQueue(context);
            LruImageCache lruImageCache = LruImageCache.instance();

            ImageLoader imageLoader = new ImageLoader(mQueue, lruImageCache);

            // The frame drawable shows while the picture loads and when loading fails, including
            // rows whose shopImage was set to empty in loadShopList.
            holder.shopImageView.setDefaultImageResId(R.drawable.rect_frame_black_2dp);
            holder.shopImageView.setErrorImageResId(R.drawable.rect_frame_black_2dp);
            holder.shopImageView.setImageUrl(ServerUrl.IMAGE_PATH + shopData.shopImage, imageLoader);
            holder.displayName.setText("" + shopData.shopName);
            holder.description.setText("" + shopData.shopDesc);
            return convertView;
        }

        /**
         * Loads one 120 by 120 bitmap with ImageRequest and applies it only while the holder still
         * shows the same position, so a recycled row does not receive another row's picture; on
         * error the frame drawable is set whatever the position.
         */
        class ImageLoaderHelper {
            private int absoluteIndex;
            private ShopHolder holder;
            private ImageLoaderHelper self;

            ImageLoaderHelper(int index, ShopHolder set) {
                this.absoluteIndex = index;
                this.holder = set;
                this.self = this;
            }

            void loadImage(RequestQueue mQueue, String url) {
                ImageRequest request = new ImageRequest(
                        url,
                        new Response.Listener<Bitmap>() {
                            public void onResponse(Bitmap bitmap) {
                                if (holder.index == absoluteIndex) {
                                    holder.shopImageView.setImageBitmap(bitmap);
                                }
                                // self is cleared in both callbacks once the request has finished.
                                self = null;
                            }
                        }, 120, 120,
                        null,
                        new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError error) {
                                holder.shopImageView.setImageDrawable(
                                        getResources().getDrawable(R.drawable.rect_frame_black_2dp));
                                self = null;
                            }
                        }
                );
                mQueue.add(request);
            }
        }

        /**
         * One listener object serves both the row click and the remove icon click, told apart by
         * the clicked view's id.
         */
        class ShopHolder implements View.OnClickListener {
            int index;
            RoundCornerNetworkImageView shopImageView;
            TextView displayName;
            TextView description;
            ImageView remove;

            ShopHolder(View rootView) {
                this.shopImageView = (RoundCornerNetworkImageView) rootView.findViewById(R.id.imageView_shop_photo);
                this.displayName = (TextView) rootView
                        .findViewById(R.id.textView_shop_name);
                this.description = (TextView) rootView
                        .findViewById(R.id.textView_shop_descript);
                this.remove = (ImageView) rootView.findViewById(R.id.imageView_remove);
                // Only the travel's owner gets a working remove icon; for others it is removed
                // from layout.
                if(isManager){
                    remove.setOnClickListener(this);
                }
                else{
                    remove.setVisibility(View.GONE);
                }
            }

            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.imageView_remove:
                        // shopEdit is set before the dialog so the confirm handler deletes this
                        // row's shop. The neutral button carries the confirm label and starts
                        // deleteShop; the positive button carries the cancel label and does
                        // nothing.
                        shopEdit = dataShops[index];
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("刪除確認");
                        builder.setMessage("是否刪除["+shopEdit.shopName+"]");
                        builder.setNeutralButton(context.getString(R.string.alertdialog_confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //刪除資料
                                        deleteShop(shopEdit.shopId, "");
                                        // 開啟讀取窗
                                        loadingLayout.setVisibility(View.VISIBLE);
                                    }
                                });
                        builder.setPositiveButton(context.getString(R.string.alertdialog_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                        builder.create().show();
                        break;
                    default:
                        // A row click selects the shop and moves to the buy page, whose
                        // onPageSelected branch loads the user's order and the shop info for it.
                        shopEdit = dataShops[index];
                        ShopActivity.this.pager.setCurrentItem(PAGE_SHOP_BUY);
                        break;
                }
            }
        }
    }

    /**
     * 取得商店列表，店家首頁
     *
     * @param travelSeq
     * @param token
     */
    private void loadShopList(String travelSeq, String token) {
        // Posts travelSeq to SHOP_LIST_QUERY and rebuilds page 0's adapter from the reply's
        // shopList array, writing the result into the shopList field.
        loadingLayout.setVisibility(View.VISIBLE);
        String parameter = "travelSeq=" + travelSeq;
        //伺服器要求格式
        Tool.volleyRequest(context, ServerUrl.SHOP_LIST_QUERY, parameter,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (Debug.LOG_FLAG) Log.e("SHOP_LIST", "" + response);
                            try {
                                JSONObject jsonBody = new JSONObject(response);
                                JSONArray shopList = jsonBody.getJSONArray("shopList");
                                ShopActivity.this.shopList = new Data_Shop[shopList.length()];
                                for (int i = 0; i < shopList.length(); i++) {
                                    JSONObject shop = shopList.getJSONObject(i);
                                    // shopImage is optional and becomes empty when missing. The
                                    // other three fields are required: if, say, the second shop
                                    // lacks shopDesc, getString throws, the catch sets shopList to
                                    // null, the list shows no rows and the title action opens the
                                    // blank page.
                                    try {
                                        ShopActivity.this.shopList[i] = new Data_Shop();
                                        ShopActivity.this.shopList[i].shopImage = shop.getString("shopImage");
                                    } catch (Exception e) {
                                        ShopActivity.this.shopList[i].shopImage = "";
                                    }
                                    ShopActivity.this.shopList[i].shopName = shop.getString("shopName");
                                    ShopActivity.this.shopList[i].shopId = shop.getString("shopId");
                                    ShopActivity.this.shopList[i].shopDesc = shop.getString("shopDesc");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // 商店列表無資料
                                ShopActivity.this.shopList = null;
                            }

                            // The outer catch ignores any exception from setting the adapter, so
                            // the overlay below is still hidden.
                            shopListView.setAdapter(new ListViewAdapter(context, ShopActivity.this.shopList));
                        } catch (Exception e) {

                        }
                        loadingLayout.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Tool.getAlert(context, "Load Shop List",
                                "VolleyError:" + error.getLocalizedMessage(), null).show();
                        loadingLayout.setVisibility(View.GONE);
                        if (Debug.LOG_FLAG) Log.e("SHOP_LIST", "VolleyError:" + error.getLocalizedMessage());
                    }
                });
    }


    /**
     * 取得使用者在單一商店的訂購資料
     *
     * @param shopId
     * @param userId
     */
    private void loadUserOrder(String shopId, String userId) {
        // Posts shopId and userId to ORDER_QUERY and fills both the shared itemEdit field and a
        // new buyListAdapter with the same item objects.
        loadingLayout.setVisibility(View.VISIBLE);
        String parameter = "shopId=" + shopId + "&userId=" + userId;
        //伺服器要求格式
        Tool.volleyRequest(context, ServerUrl.ORDER_QUERY, parameter,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (Debug.LOG_FLAG) Log.e("ORDER_QUERY", "" + response);
                        try {
                            JSONObject jsonBody = new JSONObject(response);
                            JSONArray shopItem = jsonBody.getJSONArray("shopItem");
                            itemEdit = new Data_ShopItem[shopItem.length()];
                            buyListAdapter = new BuyShopItemListAdapter(context, -1);
                            for (int i = 0; i < shopItem.length(); i++) {
                                itemEdit[i] = new Data_ShopItem();
                                JSONObject item = shopItem.getJSONObject(i);
                                itemEdit[i].itemImage = item.getString("itemImage");
                                itemEdit[i].itemName = item.getString("itemName");
                                itemEdit[i].itemId = item.getString("itemId");
                                itemEdit[i].itemPrice = item.getString("itemPrice");
                                // itemQty arrives as a string and is parsed with Integer.parseInt;
                                // a non-numeric value throws and lands in the catch, which gives
                                // the buy list an empty adapter.
                                itemEdit[i].itemQty = Integer.parseInt(item.getString("itemQty"));
                                buyListAdapter.add(itemEdit[i]);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            buyListAdapter = new BuyShopItemListAdapter(context, -1);
                        }

                        // The buy list receives an adapter on every reply path, empty when parsing
                        // failed.
                        buyListView.setAdapter(buyListAdapter);
                        loadingLayout.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Tool.getAlert(context, "Order query ",
                                "VolleyError:" + error.getLocalizedMessage(), null).show();
                        loadingLayout.setVisibility(View.GONE);
                        if (Debug.LOG_FLAG) Log.e("ORDER_QUERY", "VolleyError:" + error.getLocalizedMessage());
                    }
                });
    }


    /**
     * 取得單一商店資料
     *
     * @param shopId
     */
    private void loadShopInfo(String shopId) {
        // Posts shopId to SHOP_QUERY; the reply sets canOrder and rebuilds the editor's item
        // adapter.
        loadingLayout.setVisibility(View.VISIBLE);
        String parameter = "shopId=" + shopId;
        //伺服器要求格式
        Tool.volleyRequest(context, ServerUrl.SHOP_QUERY, parameter,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (Debug.LOG_FLAG) Log.e("SHOP_QUERY", "" + response);
                            try {
                                JSONObject jsonBody = new JSONObject(response.trim());

                                // 判斷是否可下訂單
                                try {
                                    // shopStatus "0" means ordering is open; any other value, or a
                                    // missing key, closes it.
                                    if (jsonBody.getString("shopStatus").equals("0")) {
                                        canOrder = true;
                                    } else {
                                        canOrder = false;
                                    }
                                } catch (Exception e) {
                                    canOrder = false;
                                }
                                // Applied at once so the buy and summary pages switch their
                                // controls before the items are read.
                                flashCanOrder(canOrder);
                                // 讀取商品資訊
                                JSONArray shopItem = jsonBody.getJSONArray("shopItem");
                                // This local array is separate from the itemEdit field, so the
                                // user's order lines from loadUserOrder stay intact; at the end it
                                // is stored on shopEdit.shopItem.
                                Data_ShopItem[] itemEdit = new Data_ShopItem[shopItem.length()];
                                addShopListAdapter = new AddShopItemListAdapter(context, -1, new AddPhoto() {
                                    @Override
                                    void onSelect(BaseDataModel baseDataModel) {
                                        showFileChooser(baseDataModel);
                                    }
                                }, travelData);
                                for (int i = 0; i < shopItem.length(); i++) {
                                    itemEdit[i] = new Data_ShopItem();
                                    JSONObject item = shopItem.getJSONObject(i);
                                    itemEdit[i].itemImage = item.getString("itemImage");
                                    itemEdit[i].itemName = item.getString("itemName");
                                    itemEdit[i].itemId = item.getString("itemId");
                                    itemEdit[i].itemPrice = item.getString("itemPrice");
                                    addShopListAdapter.add(itemEdit[i]);
                                }
                                shopEdit.shopItem = itemEdit;
                            } catch (Exception e) {
                                e.printStackTrace();
                                // On a parse failure the editor gets an empty adapter with no
                                // photo callback.
                                addShopListAdapter = new AddShopItemListAdapter(context, -1, null, travelData);
                            }
                            // The editor list takes the new adapter on every reply path, dropping
                            // rows typed before this reload.
                            addShopListView.setAdapter(addShopListAdapter);
                        } catch (Exception e) {

                        }
                        loadingLayout.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Tool.getAlert(context, "Shop query ",
                                "VolleyError:" + error.getLocalizedMessage(), null).show();
                        loadingLayout.setVisibility(View.GONE);
                        if (Debug.LOG_FLAG) Log.e("SHOP_QUERY", "VolleyError:" + error.getLocalizedMessage());
                    }
                });

    }

    /**
     * 新增商店內容
     *
     * @param jsonData
     * @param token
     */
    private void uploadShopList(String jsonData, String token) {
        // Sends the shop JSON as the data parameter, URL-encoded as UTF-8, to SHOP_ADD; if
        // encoding throws, the parameter stays as the bare "data=" prefix.
        loadingLayout.setVisibility(View.VISIBLE);
        //提交內容參數描述
        String parameter = "data=";
        try {
            parameter += URLEncoder.encode(jsonData, "utf8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        //伺服器要求格式
        Tool.volleyRequest(context, ServerUrl.SHOP_ADD, parameter,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (Debug.LOG_FLAG) Log.e("SHOP_ADD", "" + response);
                            JSONObject obj = new JSONObject(response);
                            // On success an alert whose button returns to the list, which reloads
                            // it; otherwise the server's message is shown and the editor stays
                            // open.
                            if (obj.getString("status").equals("success")) {
                                Tool.getAlert(context, "商店更新", "更新完成", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        pager.setCurrentItem(PAGE_SHOP_LIST);
                                    }
                                }).show();
                            } else {
                                Tool.getAlert(context, "更新失敗", "" + obj.getString("message"), null).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        loadingLayout.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Tool.getAlert(context, "Shop add ",
                                "VolleyError:" + error.getLocalizedMessage(), null).show();
                        loadingLayout.setVisibility(View.GONE);
                        if (Debug.LOG_FLAG) Log.e("SHOP_ADD", "VolleyError:" + error.getLocalizedMessage());
                    }
                });
    }

    /**
     * 變更商店canOrder
     *
     */
    private void updateCanOrder(boolean set) {
        // A true set is sent as shopStatus "0" and false as "1", the same coding loadShopInfo
        // reads. For example, with ordering open the switch passes false, "1" is sent, the reload
        // reads "1", canOrder becomes false and the button label changes to the open-ordering
        // text.
        loadingLayout.setVisibility(View.VISIBLE);
        String parameter = "shopId=" + shopEdit.shopId + "&shopStatus=" + (set ? "0" : "1");
        Tool.volleyRequest(context, ServerUrl.UPDATE_CAN_ORDER, parameter,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (Debug.LOG_FLAG) Log.e("ORDER_UPDATE", "" + response);
                            try {
                                JSONObject obj = new JSONObject(response);
                                if (obj.getString("status").equals("success")) {
                                    Tool.getAlert(context, "訊息", "更新完成", null).show();
                                } else {
                                    Tool.getAlert(context, "訊息", "更新失敗\n" + obj.getString("message"), null).show();
                                }
                                // The shop is reloaded whatever the reported status, so canOrder
                                // always comes from the server after a toggle.
                                loadShopInfo(shopEdit.shopId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {

                        }
                        loadingLayout.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error is shown in a dialog only in debug builds; otherwise
                        // only the overlay is hidden.
                        if (Debug.LOG_FLAG) {
                            Tool.getAlert(context, "UPDATE_CAN_ORDER",
                                    "VolleyError:" + error.getLocalizedMessage(), null).show();
                        }
                        loadingLayout.setVisibility(View.GONE);
                        if (Debug.LOG_FLAG) Log.e("UPDATE_CAN_ORDER", "VolleyError:" + error.getLocalizedMessage());
                    }
                });
    }


    /**
     * 更新下訂單明細
     *
     * @param jsonData
     */
    private void updateOrder(String jsonData) {
        // Sends the order JSON as the URL-encoded data parameter to ORDER_UPDATE.
        loadingLayout.setVisibility(View.VISIBLE);
        //提交內容參數描述
        String parameter = "data=";
        try {
            parameter += URLEncoder.encode(jsonData, "utf8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        //伺服器要求格式
        Tool.volleyRequest(context, ServerUrl.ORDER_UPDATE, parameter,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (Debug.LOG_FLAG) Log.e("ORDER_UPDATE", "" + response);
                            try {
                                JSONObject obj = new JSONObject(response);
                                // Either result is reported in a dialog; the page and itemEdit
                                // stay as they are.
                                if (obj.getString("status").equals("success")) {
                                    Tool.getAlert(context, "購物清單", "更新完成", null).show();
                                } else {
                                    Tool.getAlert(context, "更新失敗", "" + obj.getString("message"), null).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {

                        }
                        loadingLayout.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Tool.getAlert(context, "Order update ",
                                "VolleyError:" + error.getLocalizedMessage(), null).show();
                        loadingLayout.setVisibility(View.GONE);
                        if (Debug.LOG_FLAG) Log.e("ORDER_UPDATE", "VolleyError:" + error.getLocalizedMessage());
                    }
                });
    }


    /**
     * 取得店家所有下訂單資料
     *
     * @param travelSeq
     * @param shopId
     */
    private void loadTotalOrder(String travelSeq, String shopId) {
        // Posts travelSeq and shopId to ORDER_LIST_QUERY and shows the reply's items with their
        // quantities on the summary page.
        loadingLayout.setVisibility(View.VISIBLE);
        String parameter = "travelSeq=" + travelSeq + "&shopId=" + shopId;
        //伺服器要求格式
        Tool.volleyRequest(context, ServerUrl.ORDER_LIST_QUERY, parameter,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        TotalOrderListAdapter adapter;

                        try {
                            if (Debug.LOG_FLAG) Log.e("ORDER_LIST_QUERY", "" + response);
                            JSONObject jsonBody = new JSONObject(response);
                            JSONArray shopItem = jsonBody.getJSONArray("shopItem");
                            Data_ShopItem[] itemList = new Data_ShopItem[shopItem.length()];
                            for (int i = 0; i < shopItem.length(); i++) {
                                itemList[i] = new Data_ShopItem();
                                JSONObject item = shopItem.getJSONObject(i);
                                itemList[i].itemImage = item.getString("itemImage");
                                itemList[i].itemName = item.getString("itemName");
                                itemList[i].itemId = item.getString("itemId");
                                itemList[i].itemPrice = item.getString("itemPrice");
                                itemList[i].itemQty = Integer.parseInt(item.getString("itemQty"));
                            }
                            adapter = new TotalOrderListAdapter(context, itemList);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // On any parse failure, including a non-numeric itemQty, the summary
                            // list gets an adapter built with null.
                            adapter = new TotalOrderListAdapter(context, null);
                        }
                        totalOrderListView.setAdapter(adapter);

                        loadingLayout.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Tool.getAlert(context, "Order query total ",
                                "VolleyError:" + error.getLocalizedMessage(), null).show();
                        loadingLayout.setVisibility(View.GONE);
                        if (Debug.LOG_FLAG) Log.e("ORDER_LIST_QUERY", "VolleyError:" + error.getLocalizedMessage());
                    }
                });

    }

    /**
     * 刪除商店
     *
     * @param shopId
     * @param token
     */
    private void deleteShop(String shopId, String token) {
        // Posts shopId to SHOP_DELETE; callers show the overlay again after starting this request.
        loadingLayout.setVisibility(View.VISIBLE);
        String parameter = "shopId=" + shopId;
        //伺服器要求格式
        Tool.volleyRequest(context, ServerUrl.SHOP_DELETE, parameter,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (Debug.LOG_FLAG) Log.e("SHOP_DELETE", "" + response);
                            JSONObject obj = new JSONObject(response);
                            // On success the list is reloaded and a short toast confirms; on
                            // failure the server's message is shown and the list is left as it
                            // was.
                            if (obj.getString("status").equals("success")) {
                                loadShopList(travelSeq, "");
                                Toast.makeText(context, "刪除成功", Toast.LENGTH_SHORT).show();

                            } else {
                                Tool.getAlert(context, "刪除失敗", "" + obj.getString("message"), null).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        loadingLayout.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Tool.getAlert(context, "Shop delete ",
                                "VolleyError:" + error.getLocalizedMessage(), null).show();
                        loadingLayout.setVisibility(View.GONE);
                        if (Debug.LOG_FLAG) Log.e("SHOP_DELETE", "VolleyError:" + error.getLocalizedMessage());
                    }
                });
    }

    /**
     * Each view is checked for null because it exists only after its page has been built; the
     * parameter shadows the field, so callers pass the value to apply.
     */
    private void flashCanOrder(boolean canOrder) {
        // Open ordering hides the deadline notice, shows the order button and labels the switch
        // with the close-ordering text.
        if (canOrder) {
            if (deadlineLayout != null)
                deadlineLayout.setVisibility(View.GONE);
            if (orderButton != null)
                orderButton.setVisibility(View.VISIBLE);
            if (switchCanOrderButton != null)
                switchCanOrderButton.setText("關閉訂購");
        } else {
            // Closed ordering shows the deadline notice, hides the order button and labels the
            // switch with the open-ordering text.
            if (deadlineLayout != null)
                deadlineLayout.setVisibility(View.VISIBLE);
            if (orderButton != null)
                orderButton.setVisibility(View.GONE);
            if (switchCanOrderButton != null)
                switchCanOrderButton.setText("開啟訂購");
        }
    }
}
