/*
 * Backs an editable list of shop items, where each row shows an item's name, price and photo with
 * remove and add-photo buttons. getView binds a row holder to a position, and the holder's text
 * watchers write every text change back into the Data_ShopItem at that position, so edits land in
 * the adapter's data without a save step. Touches on the name and price fields go to onTouch,
 * which opens a dialog and puts its result into the field, which in turn fires that field's
 * watcher. The remove button is shown only when the travel's owner matches the stored user.
 */
package com.elvadex.karditravel;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

public class AddShopItemListAdapter extends ArrayAdapter<Data_ShopItem> implements View.OnTouchListener {
    private final LayoutInflater layoutInflater;
    private final Context context;
    private RequestQueue mQueue;
    private int lastFocussedPosition = -1;
    private Handler handler = new Handler();
    private AddPhoto addPhoto;
    private EditTextDialog editDialog;
    private boolean isManager;

    public AddShopItemListAdapter(Context context, int textViewResourceId, AddPhoto addPhoto, String travelData) {
        super(context, textViewResourceId);
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.mQueue = Tool.requestQueue(context);
        this.addPhoto = addPhoto;
        // True when the user_id parsed from the travel data equals the userId kept in shared
        // preferences; getView uses it to show or hide every row's remove button.
        this.isManager = Utils.bindTravelData(travelData).getUser_id().equals(Tool.getSP(context, "userId", ""));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EditShopItemViewHolder holder = null;
        // A recycled row is reused only if its tag is this adapter's holder; any other view is
        // replaced by a fresh inflation.
        if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof EditShopItemViewHolder)) {
            convertView = layoutInflater.inflate(R.layout.row_edit_shop_item, parent, false);
            holder = new EditShopItemViewHolder(convertView, position);
            convertView.setTag(holder);
        } else {
            holder = (EditShopItemViewHolder) convertView.getTag();
        }
        // Must be refreshed on every bind: a recycled holder's watchers and click handler look up
        // their item by this index, so a stale value would send edits to, or remove, the wrong
        // item.
        holder.index = position;

        if (isManager) {
            holder.remove.setVisibility(View.VISIBLE);
        } else {
            holder.remove.setVisibility(View.GONE);
        }

        // Setting the text fires the holder's watcher, which writes the same value back into the
        // item at holder.index; that is harmless only because index was updated just above.
        holder.editTextName.setText(getItem(position).itemName);
        holder.editTextName.setOnTouchListener(this);
        holder.editTextPrice.setText(getItem(position).itemPrice);
        holder.editTextPrice.setOnTouchListener(this);

        // Images come through a Volley ImageLoader backed by the shared LruImageCache, from
        // ServerUrl.IMAGE_PATH followed by the item's itemImage; the white frame drawable shows
        // while loading and when the request fails.
        LruImageCache lruImageCache = LruImageCache.instance();
        ImageLoader imageLoader = new ImageLoader(mQueue, lruImageCache);
        holder.itemImageView.setDefaultImageResId(R.drawable.rect_frame_white_2dp);
        holder.itemImageView.setErrorImageResId(R.drawable.rect_frame_white_2dp);
        holder.itemImageView.setImageUrl(ServerUrl.IMAGE_PATH + getItem(position).itemImage, imageLoader);
        return convertView;
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        // Only a press on an EditText is handled; returning true consumes it, so the dialog takes
        // the place of typing into the row.
        if (event.getAction() == MotionEvent.ACTION_DOWN && v instanceof EditText) {
            // When the dialog's listener fires, the dialog's text is set into the touched field,
            // which triggers that field's TextWatcher and so updates the item.
            this.editDialog = new EditTextDialog(context, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((EditText)v).setText("" + editDialog.getText());
                }
            }, null);
            // The name field gets text input with auto-complete and the price field numeric input;
            // any other EditText keeps the dialog's default input type.
            switch (v.getId()) {
                case R.id.editText_itemName:
                    editDialog.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                    break;
                case R.id.editText_itemPrice:
                    editDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
            }
            editDialog.show(true);
            return true;
        }
        return false;
    }

    /**
     * Loads one image into a holder's view through a plain Volley ImageRequest, without the
     * LruImageCache that getView uses.
     */
    public class ImageLoaderHelper {
        private int absoluteIndex;
        private EditShopItemViewHolder holder;
        /**
         * Points at the helper itself until either request callback clears it.
         */
        private ImageLoaderHelper self;

        public ImageLoaderHelper(int index, EditShopItemViewHolder holder) {
            this.absoluteIndex = index;
            this.holder = holder;
            this.self = this;
        }

        void loadImage(final RequestQueue mQueue, String imageUrl){
            // The bitmap is requested at most 120 by 120 pixels; on failure the white frame
            // drawable is shown instead.
            ImageRequest imageRequest = new ImageRequest(
                    ServerUrl.IMAGE_PATH + imageUrl,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            holder.itemImageView.setImageBitmap(response);
                            self = null;
                        }
                    }, 120, 120,
                    null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            holder.itemImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.rect_frame_white_2dp));
                            self = null;
                        }
                    });
            mQueue.add(imageRequest);
        }

    }

    /**
     * Holds one row's views and the list position it is currently bound to, and is the click
     * listener for the row's remove and photo buttons.
     */
    public class EditShopItemViewHolder implements View.OnClickListener {
        ImageView remove;
        EditText editTextName;
        EditText editTextPrice;
        RoundCornerNetworkImageView itemImageView;
        int forcusId;
        int index;


        public EditShopItemViewHolder(View rootView, int index) {
            this.index = index;

            remove = (ImageView)rootView.findViewById(R.id.imageView_remove);
            remove.setOnClickListener(this);

            itemImageView = (RoundCornerNetworkImageView)rootView.findViewById(R.id.imageView_add_photo);
            itemImageView.setOnClickListener(this);

            editTextName = (EditText) rootView.findViewById(R.id.editText_itemName);
            editTextName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Runs on every keystroke and on every setText from getView or the dialog,
                    // keeping itemName in step with the field.
                    getItem(EditShopItemViewHolder.this.index).itemName = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            editTextPrice = (EditText) rootView.findViewById(R.id.editText_itemPrice);
            editTextPrice.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // As with the name, itemPrice stores the field's raw text; it is not parsed
                    // into a number.
                    getItem(EditShopItemViewHolder.this.index).itemPrice = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imageView_remove:
                    // Removes the item at this row's index; notifyDataSetChanged redraws the list
                    // so the remaining rows rebind to their shifted positions.
                    AddShopItemListAdapter.this.remove(AddShopItemListAdapter.this.getItem(this.index));
                    AddShopItemListAdapter.this.notifyDataSetChanged();
                    break;
                case R.id.imageView_add_photo:
                    // Hands the row's item itself, not its index, to the AddPhoto callback.
                    addPhoto.onSelect(AddShopItemListAdapter.this.getItem(this.index));
                    break;
            }
        }
    }
}
