/* Stand-in for Google Play services (not served from a registry): only the members this app calls. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A map fragment usable from a layout's fragment tag; it draws no tiles, its GoogleMap keeps what is put on it. */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFB3D9A3);
        return view;
    }

    public GoogleMap getMap() {
        return map;
    }
}
