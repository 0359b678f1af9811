/*
 * Shows a grid of meme sticker images read from the app's assets and reports the tapped sticker's
 * name to a listener. onAttach must find that listener first, checking the activity, then the
 * parent fragment, then the grandparent fragment, and it throws if none of them implements
 * OnMemeClickListener. onCreateView then fills the shared items list by trying to decode up to 51
 * PNGs under two name prefixes, keeping only the ones that decode. Tapping a cell passes the
 * item's prefix plus number to the listener, and onDetach clears it.
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StickerFragment extends Fragment {
    private ArrayList<StickerItem> items;
    private OnMemeClickListener onMemeClickListener;

    public interface OnMemeClickListener {
        void onMemeClick(String str);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sticker, null);
        // The list is rebuilt every time the view is created, so all asset files are read again
        // each time.
        this.items = new ArrayList<>();
        loadStickers();
        StickerAdapter adapter = new StickerAdapter(getActivity(), this.items);
        GridView grid = (GridView) v.findViewById(R.id.sticker_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (StickerFragment.this.onMemeClickListener != null) {
                    // The position indexes items directly because the adapter wraps this same
                    // list. For example, the third "meme_ukr_" sticker that decoded would send
                    // "meme_ukr_3".
                    StickerFragment.this.onMemeClickListener.onMemeClick(StickerFragment.this.items.get(position).getName());
                }
            }
        });
        return v;
    }

    private void loadStickers() {
        AssetManager assetManager = getResources().getAssets();
        // Numbering starts at 1. For example, i = 5 opens "stickers/memes/meme_ukr_5.png". Files
        // that are missing or fail to decode are dropped, so the grid has no empty cells.
        for (int i = 1; i <= 21; i++) {
            StickerItem item = new StickerItem(i, assetManager, "meme_ukr_");
            item.loadBitmap();
            if (item.bitmap != null) {
                this.items.add(item);
            }
        }
        for (int i = 1; i <= 30; i++) {
            StickerItem item2 = new StickerItem(i, assetManager, "meme_mini_");
            item2.loadBitmap();
            if (item2.bitmap != null) {
                this.items.add(item2);
            }
        }
    }

    class StickerItem {
        private AssetManager assetManager;
        private Bitmap bitmap;
        private int id;
        private String preName;

        public StickerItem(int id, AssetManager assetManager, String preName) {
            this.id = id;
            this.assetManager = assetManager;
            this.preName = preName;
        }

        /**
         * An open failure only prints a stack trace, and bitmap keeps its previous value.
         * decodeStream can return null, which isLoaded then reports. The stream is closed in
         * finally even if decoding throws.
         */
        public void loadBitmap() {
            InputStream inputStream;
            String path = "stickers/memes/" + this.preName + this.id + ".png";
            try {
                inputStream = this.assetManager.open(path);
            } catch (IOException e) {
                e.printStackTrace();
                inputStream = null;
            }
            if (inputStream != null) {
                try {
                    this.bitmap = BitmapFactory.decodeStream(inputStream);
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public Bitmap getBitmap() {
            return this.bitmap;
        }

        public boolean isLoaded() {
            return this.bitmap != null;
        }

        public String getName() {
            return this.preName + this.id;
        }
    }

    /**
     * Rows are reused through convertView, and a layout is inflated only when none is given.
     */
    class StickerAdapter extends ArrayAdapter<StickerItem> {
        public StickerAdapter(Context context, List<StickerItem> files) {
            super(context, R.layout.sticker_item, files);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = View.inflate(getContext(), R.layout.sticker_item, null);
            }
            StickerItem item = getItem(position);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            // Items added by loadStickers already have a bitmap, so this reload runs only for an
            // item whose bitmap is still null.
            if (!item.isLoaded()) {
                item.loadBitmap();
            }
            imageView.setImageBitmap(item.getBitmap());
            return view;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity takes precedence over the parent fragment, and the parent over the
        // grandparent.
        if (getActivity() instanceof OnMemeClickListener) {
            this.onMemeClickListener = (OnMemeClickListener) getActivity();
        } else if (getParentFragment() instanceof OnMemeClickListener) {
            this.onMemeClickListener = (OnMemeClickListener) getParentFragment();
        } else if (getParentFragment() != null && getParentFragment().getParentFragment() != null && (getParentFragment().getParentFragment() instanceof OnMemeClickListener)) {
            this.onMemeClickListener = (OnMemeClickListener) getParentFragment().getParentFragment();
        } else {
            // Failing here stops attachment, so the click handler can assume any listener it finds
            // was set by this method.
            throw new IllegalArgumentException(context + " must implement interface " + OnMemeClickListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference means clicks after detach are ignored, and the fragment no longer
        // holds on to the activity or parent fragment.
        if (this.onMemeClickListener != null) {
            this.onMemeClickListener = null;
        }
    }
}
