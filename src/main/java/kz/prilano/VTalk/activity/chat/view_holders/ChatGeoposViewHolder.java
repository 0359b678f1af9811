/*
 * Shows a location message as an optional caption, an optional address and an embedded Google map
 * with one marker. bind parses the message text into a GeoposItem, fills the text views, and sets
 * up the map once it is ready. The parsed item is kept in a field for click. onAttached and
 * onDetached drive the MapView's lifecycle while the row is attached, and taps, long taps and
 * marker taps on the map are routed back into the holder's own click and longClick.
 */
package kz.prilano.VTalk.activity.chat.view_holders;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.CustomMultiChoiceModeListener;
import kz.prilano.VTalk.core.GeoposItem;
import kz.prilano.VTalk.repo.ShareKt;

public class ChatGeoposViewHolder extends ChatBaseViewHolder {
 
    final String TAG = "ChatGeoposViewHolder";
    private GeoposItem geoposItem;
    private TextView caption;
    private TextView address;
    private MapView map;

    public ChatGeoposViewHolder(View view, CustomMultiChoiceModeListener multiChoiceModeListener) {
        super(view, multiChoiceModeListener);

        caption = (TextView) view.findViewById(R.id.caption);
        address = (TextView) view.findViewById(R.id.address);
        map = (MapView) view.findViewById(R.id.map);
        // A MapView needs onCreate before getMapAsync or any other lifecycle call. Null is passed
        // because no saved state is restored here.
        map.onCreate(null);
    }

    @Override
    public boolean click() {
        boolean result = super.click();
        if (!result){
            // The location goes into the shared store before the listener is notified, so it is
            // already set when onChatItemClick runs. This happens only when the base click returns
            // false.
            ShareKt.getShare().setGeoposItem(this.geoposItem);
            chatItemClick.onChatItemClick(item);
            return true;
        }
        return false;
    }


    public void bind(final ChatItem item, ChatItem prevItem) {
        super.bind(item, prevItem);
        final GeoposItem geoposItem = new GeoposItem(item.getMessageText());
        // Kept in a field because click runs later and needs the location of the item currently
        // bound.
        this.geoposItem = geoposItem;

        // Both branches set visibility because a recycled row may have been hidden by an earlier
        // binding.
        if (geoposItem.getCaption() == null) {
            caption.setVisibility(View.GONE);
        } else {
            caption.setVisibility(View.VISIBLE);
            caption.setText(geoposItem.getCaption());
        }

        if (geoposItem.getAddress() == null) {
            address.setVisibility(View.GONE);
        } else {
            address.setVisibility(View.VISIBLE);
            address.setText(geoposItem.getAddress());
        }

        // The callback may run after bind returns, and it captures the local final item rather
        // than the field.
        map.getMapAsync(googleMap -> {
            // Clears the marker left by a previous binding of this recycled row.
            googleMap.clear();
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(geoposItem.getLatLng(), geoposItem.getZoom()));
            googleMap.addMarker(new MarkerOptions().position(geoposItem.getLatLng()));
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            // The map consumes touches itself, so its gestures are forwarded to the row's click
            // logic.
            googleMap.setOnMapLongClickListener(latLng -> longClick());
            googleMap.setOnMapClickListener((latLng)->click());

            // Disable google maps markers click event, pass it as map click event
            googleMap.setOnMarkerClickListener(marker -> {
                click();
                return true;
            });
        });

    }

    @Override
    public void onAttached() {
        super.onAttached();
        // Start then resume on attach, mirrored as pause then stop on detach.
        map.onStart();
        map.onResume();
    }

    @Override
    public void onDetached() {
        super.onDetached();
        map.onPause();
        map.onStop();
    }

}
