/*
 * Holds a map point with its zoom level and an optional caption and address, and converts it to
 * and from a JSON object. toString writes the keys lat, lng and zoom, plus caption and address
 * only when they are not null, and the String constructor reads those same keys back, so a written
 * item reads back with the same values.
 */
package kz.prilano.VTalk.core;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shared map location. It travels as the text of a type 8 message, in the JSON form that
 * toString writes and the String constructor reads; caption and address may be absent (null).
 */
public class GeoposItem {
    private LatLng latLng;
    private float zoom;
    private String caption;
    private String address;

    public GeoposItem(LatLng latLng, float zoom) {
        this.latLng = latLng;
        this.zoom = zoom;
    }

    public GeoposItem(String serialized) {
        try {
            JSONObject json = new JSONObject(serialized);
            latLng = new LatLng(json.getDouble("lat"), json.getDouble("lng"));
            zoom = (float) json.getDouble("zoom");
            // With a null fallback, optString gives null for an absent key, which matches putOpt
            // in toString leaving null fields out.
            caption = json.optString("caption", null);
            address = json.optString("address", null);
        } catch (JSONException e) {
            // Unparsable text, or text without "lat", "lng" or "zoom" (getDouble throws for a
            // missing key), becomes an unchecked IllegalArgumentException that keeps the input
            // text.
            throw new IllegalArgumentException("not a location: " + serialized, e);
        }
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public float getZoom() {
        return zoom;
    }

    public String getCaption() {
        return caption;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject()
                    .put("lat", latLng.latitude)
                    .put("lng", latLng.longitude)
                    .put("zoom", zoom)
                    .putOpt("caption", caption)
                    .putOpt("address", address)
                    .toString();
        } catch (JSONException e) {
            // put rejects a NaN or infinite number with JSONException, and it is rethrown
            // unchecked here.
            throw new IllegalStateException(e);
        }
    }
}
