package com.elvadex.karditravel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * The order overview: one row per item with its name, price and the quantity ordered by all
 * members. A null array shows nothing.
 */
public class TotalOrderListAdapter extends ArrayAdapter<Data_ShopItem> {

    public TotalOrderListAdapter(Context context, Data_ShopItem[] items) {
        super(context, -1);
        if (items != null) {
            for (Data_ShopItem item : items) add(item);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_total_order, parent, false);
        }
        Data_ShopItem item = getItem(position);
        ((TextView) convertView.findViewById(R.id.textView_item_name)).setText(item.itemName);
        ((TextView) convertView.findViewById(R.id.textView_item_price)).setText(item.itemPrice);
        ((TextView) convertView.findViewById(R.id.textView_item_qty)).setText("" + item.itemQty);
        return convertView;
    }
}
