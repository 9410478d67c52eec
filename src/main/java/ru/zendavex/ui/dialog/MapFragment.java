/*
 * Shows a dialog with a map centred on one coordinate pair, with a marker at that point. The
 * factory stores latitude and longitude in the arguments bundle. onCreateView reads them back into
 * fields, and onViewCreated asks the layout's child SupportMapFragment for its map. onMapReady,
 * called later, places the marker and moves the camera. Because onCreateView runs before
 * onViewCreated, the fields are set before the map is requested. On resume the window is sized to
 * nearly the full screen width and the full height, and when the view is destroyed the child map
 * fragment is removed.
 */
package ru.zendavex.ui.dialog;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.chance.dating.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.UserHomeActivity;

public class MapFragment extends DialogFragment implements OnMapReadyCallback {
    private final static String TAG = "MapFragment";

    /**
     * Assigned only in onMapReady, from the result of addMarker.
     */
    private Marker marker;

    /**
     * Null until onViewCreated finds it, and null for good if the layout has no map fragment;
     * onDestroyView removes it only when non-null.
     */
    private SupportMapFragment mapFragment;

    /**
     * Both are 0.0 until onCreateView copies them from the arguments.
     */
    private double lat, lon;

    /**
     * Arguments, unlike constructor parameters, are restored when the system re-creates the
     * fragment, so the coordinates travel in a Bundle under the keys lat and lon.
     */
    public static MapFragment getInstance(double lat, double lon)
    {
        MapFragment mapFragment = new MapFragment();
        Bundle args = new Bundle();
        args.putDouble("lat", lat);
        args.putDouble("lon", lon);
        mapFragment.setArguments(args);
        return mapFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_map, null);
        UserHomeActivity.currentInflatedRoot = v;

        // Requires arguments set through getInstance; without them getArguments() is null here.
        lat = getArguments().getDouble("lat");
        lon = getArguments().getDouble("lon");

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map fragment of the layout lives in the child manager. If it is not found,
        // getMapAsync is never called and no marker appears.
        mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);

        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DisplayMetrics display = getResources().getDisplayMetrics();
        // Example: on a 1080 px wide screen where 10 dp converts to 30 px, the window is 1050 px
        // wide.
        int width = display.widthPixels - LPApplication.getInstance().convertDPtoPX(10);
        // getDialog() supplies the window, so this needs the fragment to be shown as a dialog.
        Window window = getDialog().getWindow();
        window.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onPause() {
        super.onPause();
        LPApplication.hideSoftKeyboard(getActivity(), 0);
    }

    public String getActionBarTitle() {
        return null;
    }

    public void onBackEvent() {
    }

    public void onInitEvent() {
        UserHomeActivity activity = UserHomeActivity.getInstance();
        if (activity == null) {
            return;
        }
        LPApplication.hideSoftKeyboard(activity, 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // commitAllowingStateLoss lets the removal go ahead even after state has been saved, where
        // a plain commit would throw.
        if (mapFragment != null) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.remove(mapFragment);
            fragmentTransaction.commitAllowingStateLoss();

        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The marker and the camera both use the stored coordinates; zoom level 16 is applied at
        // once with moveCamera, without animation.
        if (googleMap != null) {
            marker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(lat, lon)));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(lat, lon), 16f));
        }
    }
}
