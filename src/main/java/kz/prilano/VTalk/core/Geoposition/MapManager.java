/*
 * Wraps one Google map for a screen: the owner builds it with a map, context and listener, then
 * runs the callback from getOnMapReadyCallback when the map is ready. That callback marks the map
 * ready, enables the my-location layer and zoom controls, and wires button and camera listeners
 * that report a scroll type to the listener. It can also fetch the last known location once to
 * center the camera. locateMap and updateCurrentLocation act on the map passed to the constructor,
 * and only after the callback has set mapReady. The callback itself configures the map it receives
 * as an argument.
 */
package kz.prilano.VTalk.core.Geoposition;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.GeoposItem;
import kz.prilano.VTalk.core.Log;
import kz.prilano.VTalk.utils.Utils;

public class MapManager implements Constants {

    private final String TAG = Utils.getTag(this);
    String[] mapPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    private GoogleMap googleMap;
    /**
     * Set only inside the ready callback; until then locateMap and updateCurrentLocation do
     * nothing.
     */
    private boolean mapReady;
    private Context context;
    /**
     * When true, the ready callback connects a location client to center on the last known
     * position.
     */
    private boolean moveMapToCurrent;
    private GoogleApiClient locationApi;
    private MapManagerListener mapManagerListener;
    /**
     * The one marker locateMap owns; each call removes it before possibly adding a new one, so at
     * most one is shown.
     */
    private Marker marker;
    private GoogleApiClient placesApi;
    /**
     * Last zoom seen by the camera listener; it starts at 0, so the first camera change at any
     * nonzero zoom counts as a zoom change.
     */
    private float zoom;
    /**
     * Tag for the next camera change: 1 is set by locateMap, 2 by the my-location button and 3
     * when the zoom differs; it goes back to 0 after each report.
     */
    private int scrollType;

    public MapManager(GoogleMap _googleMap, Context _context, MapManagerListener _mapManagerListener, boolean _moveMapToCurrent) {
        googleMap = _googleMap;
        context = _context;
        mapManagerListener = _mapManagerListener;
        moveMapToCurrent = _moveMapToCurrent;
    }

    /**
     * Jumps without animation to the fixed zoom 15, and skips silently if the map is absent or not
     * yet ready.
     */
    private void updateCurrentLocation(Location debugLocation) {
        double latitude = debugLocation.getLatitude();
        double longitude = debugLocation.getLongitude();
        LatLng latLng = new LatLng(latitude, longitude);
        Log.i(TAG, "location " + debugLocation.toString());
        Log.i(TAG, "latLng " + latLng.toString());
        if (googleMap != null && mapReady)
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
    }

    public OnMapReadyCallback getOnMapReadyCallback() {
        return new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap _googleMap) {
                try {
                    // Enabling the location layer can throw a SecurityException without location
                    // permission; the error is printed and setup continues.
                    _googleMap.setMyLocationEnabled(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                mapReady = true;

                _googleMap.getUiSettings().setZoomControlsEnabled(true);

                _googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        // Tags the camera move this button triggers, so the camera listener
                        // reports 2.
                        scrollType = 2;
                        mapManagerListener.onMyLocationButtonClick();

                        // Returning false lets the map perform its default move to the user
                        // location.
                        return false;
                    }
                });

                _googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        // A zoom change overrides an earlier tag: locateMap sets 1, but a zoom
                        // going from 10 to 15 makes the report 3.
                        if (zoom != cameraPosition.zoom) {
                            scrollType = 3;
                            zoom = cameraPosition.zoom;

                        }

                        mapManagerListener.onMapScroll(scrollType);
                        // Reset so that plain user drags report 0.
                        scrollType = 0;
                    }
                });

                if (moveMapToCurrent) {
                    // One-shot client, built in each ready callback and disconnected right after
                    // its first connection.
                    locationApi = new GoogleApiClient.Builder(context)
                            .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public void onConnected(Bundle bundle) {
                                    Location mLastLocation = null;

                                    try {
                                        // Permission or API failures leave mLastLocation null, so
                                        // the camera stays where it is.
                                        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(locationApi);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    if (mLastLocation != null) {
                                        updateCurrentLocation(mLastLocation);
                                    }
                                    locationApi.disconnect();
                                }

                                @Override
                                public void onConnectionSuspended(int i) {

                                }
                            })
                            .addApi(LocationServices.API)
                            .build();
                    locationApi.connect();
                }

                // The listener hears of readiness last, after all listeners are set; the location
                // fix may still arrive later.
                mapManagerListener.onMapReady();
            }
        };
    }

    /**
     * Centers on _geopos: with _moveToMinZoom it jumps straight to the item's own zoom, otherwise
     * it animates and keeps the current zoom.
     */
    public void locateMap(GeoposItem _geopos, boolean _showMarker, boolean _moveToMinZoom) {
        if (googleMap != null && mapReady) {

            scrollType = 1;

            LatLng target = _geopos.getLatLng();
            if (_moveToMinZoom) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, _geopos.getZoom()));
            } else
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(target));

            // Removed even when _showMarker is false, so a call without a marker clears the old
            // one.
            if (marker != null) {
                marker.remove();
                marker = null;
            }
            if (_showMarker)
                marker = googleMap.addMarker(new MarkerOptions().position(target).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon_main)).title(_geopos.getCaption()));
        }

    }

    public GeoposItem getCenterPos() {
        // Needs a non-null map from the constructor; unlike locateMap it does not check mapReady.
        return new GeoposItem(googleMap.getCameraPosition().target, googleMap.getCameraPosition().zoom);
    }

    public void destroy() {
        if (googleMap != null) {
            // Removes all markers and shapes from the map.
            googleMap.clear();
        }
    }
}
