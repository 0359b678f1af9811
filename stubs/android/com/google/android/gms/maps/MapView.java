// Stand-in for Google Play services' MapView: only the members this app calls; a plain grey view holding one GoogleMap, ready after onCreate.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        setOnClickListener(v -> {
            if (map != null) map.click(false);
        });
        setOnLongClickListener(v -> map != null && map.click(true));
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap(getContext());
        for (OnMapReadyCallback callback : pending) {
            getMapAsync(callback);
        }
        pending.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            pending.add(callback);
        } else {
            GoogleMap ready = map;
            handler.post(() -> callback.onMapReady(ready));
        }
    }

    /**
     * Empty, like onResume, onPause and onStop below, where the real MapView passes each lifecycle
     * step on to its map.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        pending.clear();
        map = null;
    }
}
