package com.mivenex.map;

import android.support.v4.app.Fragment;

/**
 * POI panel of the map tab (TabMapPOIControler keeps one; nothing shows it yet).
 */
public class MapPOIFragment extends Fragment {
}
