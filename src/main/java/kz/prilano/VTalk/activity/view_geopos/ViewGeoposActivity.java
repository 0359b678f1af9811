/*
 * Shows one shared location on a map. Setting up the map takes two steps. When the fragment first
 * delivers a GoogleMap, a MapManager is built around it with this activity as its listener. The
 * map is then requested again, this time with the manager's own callback. onMapReady centres the
 * map on the GeoposItem held by the shared object from ShareKt.getShare(). The other listener
 * callbacks are left empty, so places, the location button and map scrolling have no effect on
 * this screen.
 */
package kz.prilano.VTalk.activity.view_geopos;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.base.BaseActivity;
import kz.prilano.VTalk.core.GeoposItem;
import kz.prilano.VTalk.core.Geoposition.MapManager;
import kz.prilano.VTalk.core.Geoposition.MapManagerListener;
import kz.prilano.VTalk.repo.ShareKt;

public class ViewGeoposActivity extends BaseActivity implements MapManagerListener {
    private MapManager mapManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_geopos);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // mapManager exists only after this line runs, and onMapReady dereferences it, so
                // that callback depends on this one having finished first.
                mapManager = new MapManager(googleMap, ViewGeoposActivity.this, ViewGeoposActivity.this, false);
                mapFragment.getMapAsync(mapManager.getOnMapReadyCallback());
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.geopos));
    }


    /**
     * Empty by design: this screen only displays a single point and does nothing with lists of
     * places.
     */
    @Override
    public void onReceivePlaces(ArrayList<GeoposItem> places) {

    }

    @Override
    public void onMyLocationButtonClick() {

    }

    @Override
    public void onMapScroll(int reason) {

    }

    @Override
    public void onMapReady() {
        // Both true flags are passed to MapManager.locateMap unchanged; the item is read at call
        // time, so it reflects whatever the shared object holds then.
        mapManager.locateMap(ShareKt.getShare().getGeoposItem(), true, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Set to true so that a tap on home is reported as handled; any other item is passed to
        // the superclass.
        boolean b = true;

        switch(item.getItemId()){
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            default: b = super.onOptionsItemSelected(item);
        }

        return b;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
