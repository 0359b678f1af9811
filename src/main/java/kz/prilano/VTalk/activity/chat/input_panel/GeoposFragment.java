/*
 * Map pane of the input panel that sends a location as a chat message. The map loads
 * asynchronously. Once it is ready, a MapManager is built around it and the manager's own ready
 * callback is registered through a second getMapAsync call. The send button posts the map's center
 * as a ChatItem of type 8, using the GeoposItem's string form. The MapManagerListener callbacks
 * only log.
 */
package kz.prilano.VTalk.activity.chat.input_panel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.GeoposItem;
import kz.prilano.VTalk.core.Geoposition.MapManager;
import kz.prilano.VTalk.core.Geoposition.MapManagerListener;
import kz.prilano.VTalk.core.Log;

public class GeoposFragment extends InputBaseFragment implements MapManagerListener, Constants {
    public final String TAG = "GeoposFragment";

    private MapManager mapManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.geopos, null);
        final SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mapManager = new MapManager(googleMap, getContext(), GeoposFragment.this, true);
                // The same map fragment is asked again so MapManager receives its own ready
                // callback; the map is already loaded at this point.
                mapFragment.getMapAsync(mapManager.getOnMapReadyCallback());
            }
        });
        view.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before the map has loaded are ignored, since mapManager is still null.
                if (mapManager == null) {
                    return;
                }
                GeoposItem geoposItem = mapManager.getCenterPos();
                send(new ChatItem(geoposItem.toString(), 8));
            }
        });

        return view;
    }

    @Override
    public void onReceivePlaces(ArrayList<GeoposItem> places) {
        Log.w(TAG, "onReceivePlaces");
    }

    @Override
    public void onMyLocationButtonClick() {
        Log.w(TAG, "onMyLocationButtonClick");
    }

    @Override
    public void onMapScroll(int status) {
        Log.w(TAG, "onMapScroll");
    }

    @Override
    public void onMapReady() {
        Log.w(TAG, "onMapReady");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // the map manager is only created once the map has loaded
        if (mapManager != null) {
            mapManager.destroy();
        }
    }
}
