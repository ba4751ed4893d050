/*
 * List adapter for buying shop items, where each row shows an item's photo, name, price and an
 * editable quantity. Rows are recycled through a BuyItemViewHolder kept in the view tag. getView
 * points that holder at the current position, so its quantity watcher and its +/- click handler
 * update the right Data_ShopItem. Touching a quantity field opens a numeric EditTextDialog instead
 * of the keyboard; the confirmed text goes into the field, and the watcher parses it into itemQty.
 */
package com.elvadex.karditravel;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * 購買商品的Adapter
 */
public class BuyShopItemListAdapter extends ArrayAdapter<Data_ShopItem> implements View.OnTouchListener {

    private final Context context;
    private final LayoutInflater layoutInflater;
    /**
     * Dialog opened by the latest quantity touch; its confirm listener reads this field, so it
     * always reads the most recently created dialog.
     */
    private EditTextDialog editDialog;

    public BuyShopItemListAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final BuyItemViewHolder vh;
        // A recycled view is reused only if its tag holds a BuyItemViewHolder; any other view is
        // replaced by a fresh inflation.
        if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof BuyItemViewHolder)) {
            convertView = layoutInflater.inflate(R.layout.row_shop_buy_item, parent, false);
            vh = new BuyItemViewHolder(convertView, position);
            convertView.setTag(vh);
        } else {
            vh = (BuyItemViewHolder) convertView.getTag();
        }

        // Must be set before the setText calls below. Setting the quantity text fires the holder's
        // watcher, which writes the parsed value into getItem(index), so a stale index left from
        // recycling would copy one item's quantity onto another.
        vh.index = position;

        vh.nameTextView.setText(getItem(position).itemName);
        vh.priceTextView.setText(getItem(position).itemPrice);
        vh.qtyEditText.setText(getItem(position).itemQty + "");
        // Set again on each bind; the adapter itself handles the touch and opens the quantity
        // dialog.
        vh.qtyEditText.setOnTouchListener(this);

        RequestQueue mQueue = Tool.requestQueue(context);
        LruImageCache lruImageCache = LruImageCache.instance();
        // A new loader is built on every bind, but each one uses the cache returned by
        // LruImageCache.instance(), so loaded images carry over between rows.
        ImageLoader imageLoader = new ImageLoader(mQueue, lruImageCache);
        vh.imageView.setDefaultImageResId(R.drawable.rect_frame_white_2dp);
        vh.imageView.setErrorImageResId(R.drawable.rect_frame_white_2dp);
        // The same frame drawable shows while loading and on failure; the URL is
        // ServerUrl.IMAGE_PATH followed by the item's itemImage.
        vh.imageView.setImageUrl(ServerUrl.IMAGE_PATH + getItem(position).itemImage, imageLoader);

        return convertView;
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on ACTION_DOWN consumes the touch, so the EditText's own touch
                // handling doesn't run and the dialog takes its place; every other case returns
                // false.
                if (v instanceof EditText) {
                    editDialog = new EditTextDialog(context, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (v instanceof EditText) {
                                ((EditText) v).setText(editDialog.getText() + "");
                            }
                        }
                    }, null);

                    switch (v.getId()) {
                        case R.id.editText_itemQty:
                            editDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
                            break;
                    }

                    editDialog.show(true);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return false;
    }

    //Inner Class
    class BuyItemViewHolder implements View.OnClickListener {
        TextView nameTextView;
        TextView priceTextView;
        TextView subTextView;
        TextView addTextView;
        EditText qtyEditText;
        NetworkImageView imageView;

        int index;

        BuyItemViewHolder(View rootView, int pos) {
            this.index = pos;
            imageView = (NetworkImageView) rootView.findViewById(R.id.imageView_item_photo);
            nameTextView = (TextView) rootView.findViewById(R.id.textView_item_name);
            priceTextView = (TextView) rootView.findViewById(R.id.textView_item_price);
            subTextView = (TextView) rootView.findViewById(R.id.textView_sub);
            subTextView.setOnClickListener(this);
            addTextView = (TextView) rootView.findViewById(R.id.textView_add);
            addTextView.setOnClickListener(this);
            qtyEditText = (EditText) rootView.findViewById(R.id.editText_itemQty);
            qtyEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // Text that doesn't parse, such as an empty field after the user deletes
                        // the digits, throws here and leaves itemQty at its last value.
                        getItem(index).itemQty = Integer.parseInt(s.toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        @Override
        public void onClick(View v) {
            // Dispatch is by the clicked view's tag string, "add" or "sub"; a view without a tag
            // does nothing.
            if (v.getTag() == null) return;
            switch (v.getTag().toString()) {
                case "add":
                    getItem(index).itemQty++;
                    // Writing the text also fires the watcher, which parses the same number back
                    // into itemQty.
                    qtyEditText.setText(getItem(index).itemQty + "");
                    break;
                case "sub":
                    // A quantity never goes below zero.
                    if (getItem(index).itemQty > 0) getItem(index).itemQty--;
                    qtyEditText.setText(getItem(index).itemQty + "");
                    break;
            }
        }
    }
}
