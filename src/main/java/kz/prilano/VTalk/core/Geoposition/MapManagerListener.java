/*
 * Callbacks MapManager calls on map readiness, my-location button clicks and camera moves, plus a
 * hook for delivering a list of places.
 */
package kz.prilano.VTalk.core.Geoposition;

import java.util.ArrayList;

import kz.prilano.VTalk.core.GeoposItem;

public interface MapManagerListener {
    void onMyLocationButtonClick();

    void onMapScroll(int scrollType);

    void onMapReady();

    void onReceivePlaces(ArrayList<GeoposItem> geoposItems);
}
