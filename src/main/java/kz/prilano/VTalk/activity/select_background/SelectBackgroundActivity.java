/*
 * Lets the user pick a chat background from a three-column grid of one colour, built-in drawables,
 * asset wallpapers, or an image chosen from the gallery. initiateData builds the list before the
 * adapter is created. It also adds the current custom image when one is selected. Each holder
 * renders a preview according to the item type and shows a check mark when the item's data equals
 * the current background data in currentState. Tapping an item or getting a path back from the
 * gallery writes the type and data to currentState, sends analytics and closes the activity.
 */
package kz.prilano.VTalk.activity.select_background;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.gallery.album_view.AlbumSingleActivity;
import kz.prilano.VTalk.base.BaseActivity;
import kz.prilano.VTalk.base.permissions.PermHelper;
import kz.prilano.VTalk.core.BackgroundItem;
import kz.prilano.VTalk.core.DefaultAdapterClickListener;
import kz.prilano.VTalk.core.RecyclerViewAdapter;
import kz.prilano.VTalk.utils.Utils;

public class SelectBackgroundActivity extends BaseActivity implements Constants
{
    /**
     * Used as the analytics category for both selection paths.
     */
    public final String TAG = "SelectBackgroundActivity";
    /**
     * These type values are stored as the background type in currentState and pick the preview
     * branch in bind.
     */
    public static final int TYPE_DRAWABLE = 1;
    public static final int TYPE_COLOR = 2;
    public static final int TYPE_FILE = 3;
    public static final int TYPE_BITMAP = 4;
    public static final int TYPE_ASSET = 5;
    /**
     * Request code for the gallery picker, matched again in onActivityResult.
     */
    public static final int RESULT_GALLERY = 1;

    private ArrayList<BackgroundItem> backgroundItems;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_background);

        // Must run before the adapter is built, because the adapter receives this list and bind
        // relies on the non-null background data set here.
        initiateData();
        BackgroundAdapterRuta adapterAesthetic = new BackgroundAdapterRuta(backgroundItems, new DefaultAdapterClickListener<BackgroundItem>()
        {
            @Override
            public void onClick(BackgroundItem item)
            {
                super.onClick(item);

                // Both the type and the data are saved before the activity finishes, so whatever
                // reads currentState later sees a matching pair.
                currentState.setBackgroundType(item.getType());
                currentState.setBackgroundData(item.getData());

                // The literal 3 equals TYPE_FILE, so a custom image's path is never sent; a fixed
                // label is sent instead.
                Utils.sendAnalytics(TAG, "Выбор", "Фон", item.getType() != 3 ? item.getData() : "Свое изображение");
                finish();
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerViewStickers);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(adapterAesthetic);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The home button is then handled in onOptionsItemSelected by acting as back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.background));
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.background_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items return true; any other id falls through to the superclass result.
        boolean ret = true;

        switch(item.getItemId()){
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            case R.id.gallery: {
                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The picker starts only from resultSuccess, that is, after the write-storage
                // permission has been granted.
                requestPermission(perms, new PermHelper(18) {
                    @Override
                    public void resultSuccess() {

                        Intent intent = new Intent(getApplicationContext(), AlbumSingleActivity.class);
                        // These extras ask the picker to skip cropping and treat the pick as a
                        // background; its result is expected as a "path" extra.
                        intent.putExtra("needCrop", false);
                        intent.putExtra("selectBackground", true);

                        startActivityForResult(intent, RESULT_GALLERY);
                    }
                });
                break;
            }
            default: ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results are ignored, and a RESULT_OK result is assumed to carry a
        // data Intent.
        if(resultCode == RESULT_OK)
        {
            switch(requestCode)
            {
                case RESULT_GALLERY:
                    String resultPath = data.getStringExtra("path");
                    // With no path the current background stays unchanged and the activity stays
                    // open.
                    if(resultPath != null)
                    {
                        currentState.setBackgroundType(TYPE_FILE);
                        currentState.setBackgroundData(resultPath);

                        Utils.sendAnalytics(TAG, "Выбор", "Фон", "Свое изображение");
                        Toast.makeText(this, R.string.background_selected, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    break;
            }
        }
    }

    private void initiateData()
    {
        backgroundItems = new ArrayList<>();
        // The colour item has no preview name, because bind draws colours directly from the data.
        backgroundItems.add(new BackgroundItem(TYPE_COLOR, "#ffffff"));
        // Drawable and asset items carry a data value plus a preview name that bind resolves as a
        // drawable resource in the app package.
        backgroundItems.add(new BackgroundItem(TYPE_DRAWABLE, "dialog_bg", "pattern_dialog"));
        backgroundItems.add(new BackgroundItem(TYPE_DRAWABLE, "back_pattern_1_draw", "back_pattern_1"));
        backgroundItems.add(new BackgroundItem(TYPE_DRAWABLE, "back_pattern_2_draw", "back_pattern_2"));
        backgroundItems.add(new BackgroundItem(TYPE_DRAWABLE, "back_pattern_3_draw", "back_pattern_3"));
        backgroundItems.add(new BackgroundItem(TYPE_DRAWABLE, "pat_1_draw", "pat_1"));
        backgroundItems.add(new BackgroundItem(TYPE_DRAWABLE, "pat_2_draw", "pat_2"));

        // For asset items the list shows the drawable preview, not the asset file itself; the
        // asset path is only stored as the selection.
        backgroundItems.add(new BackgroundItem(TYPE_ASSET, "wallpapers/back_wall_1.jpg", "back_wall_1_view"));
        backgroundItems.add(new BackgroundItem(TYPE_ASSET, "wallpapers/back_wall_2.jpg", "back_wall_2_view"));
        backgroundItems.add(new BackgroundItem(TYPE_ASSET, "wallpapers/back_wall_3.jpg", "back_wall_3_view"));
        backgroundItems.add(new BackgroundItem(TYPE_ASSET, "wallpapers/back_wall_4.jpg", "back_wall_4_view"));

        // When nothing has been chosen yet, the default is white, so the equals call in bind
        // always has a non-null receiver.
        if(currentState.getBackgroundData() == null){
            currentState.setBackgroundData("#ffffff");
            currentState.setBackgroundType(TYPE_COLOR);
        }

        String bgPath = currentState.getBackgroundData();
        // A previously chosen image is appended as the last tile only when the current type is
        // TYPE_FILE and the path is non-empty, so it can be picked again.
        if(bgPath != null && !bgPath.equals("") && currentState.getBackgroundType() == TYPE_FILE){
            backgroundItems.add(new BackgroundItem(TYPE_FILE, bgPath, bgPath));
        }
    }

    /**
     * The holder keeps the bound item in a field, so the click listener set once in the
     * constructor reports the current item after the view is recycled.
     */
    class BackgroundBaseHolder extends RecyclerView.ViewHolder
    {
        protected ImageView backgroundImage;
        protected ImageView check;
        protected Context context;
        protected AppCompatActivity activity;
        protected BackgroundItem item;

        public BackgroundBaseHolder(View itemView, final RecyclerViewAdapter.OnAdapterClickListener<BackgroundItem> listener)
        {
            super(itemView);

            backgroundImage = (ImageView) itemView.findViewById(R.id.backgroundImage);
            check = (ImageView) itemView.findViewById(R.id.check);

            context = itemView.getContext();
            // The cast expects the item view to be inflated with an AppCompatActivity context.
            activity = (AppCompatActivity) context;

            itemView.setOnClickListener((v) -> listener.onClick(item));
        }

        protected void bind(BackgroundItem item)
        {
            this.item = item;

            if(item.getType() == TYPE_COLOR){
                // A 2×2 bitmap filled with the parsed colour is enough, since the ImageView scales
                // it; Color.parseColor throws IllegalArgumentException on an unparseable string.
                Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565);
                bitmap.eraseColor(Color.parseColor(item.getData()));
                backgroundImage.setImageBitmap(bitmap);
            }
            else if(item.getType() == TYPE_DRAWABLE){
                // The preview name must exist as a drawable resource in the app package for the
                // lookup to find it.
                int resId = getResources().getIdentifier(item.getPreview(), "drawable", context.getPackageName());
                backgroundImage.setImageDrawable(getResources().getDrawable(resId));
            }
            
            else if(item.getType() == TYPE_FILE) {
                // The file preview loads the current background path rather than the item's data;
                // the two are equal because the only file item is built from that path. The
                // placeholder shows while loading and on error.
                Glide
                        .with(getApplicationContext())
                        .load("file://" + currentState.getBackgroundData())
                        .asBitmap()
                        .placeholder(R.drawable.empty_picture)
                        .error(R.drawable.empty_picture)
                        .into(backgroundImage);
            }
            else if(item.getType() == TYPE_ASSET) {
                int resId = getResources().getIdentifier(item.getPreview(), "drawable", context.getPackageName());
                backgroundImage.setImageDrawable(getResources().getDrawable(resId));
            }

            // Selection is plain string equality with the stored data, so every item whose data
            // equals it shows the check, and all others hide it without giving up their space.
            check.setVisibility(currentState.getBackgroundData().equals(item.getData()) ? View.VISIBLE : View.INVISIBLE);
        }
    }
    
    /**
     * Binds the background list to holders; items and onAdapterClickListener come from
     * RecyclerViewAdapter.
     */
    public class BackgroundAdapterRuta extends RecyclerViewAdapter<BackgroundBaseHolder, BackgroundItem>
    {

        public BackgroundAdapterRuta(ArrayList<BackgroundItem> backgroundItems, OnAdapterClickListener<BackgroundItem> onAdapterClickListener)
        {
            super(backgroundItems, onAdapterClickListener);
        }

        @Override
        public BackgroundBaseHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            // Inflated without a parent, so the item layout's own size parameters are not applied
            // against the grid.
            View view = View.inflate(viewGroup.getContext(), R.layout.select_background_item, null);
            BackgroundBaseHolder holder = new BackgroundBaseHolder(view, onAdapterClickListener);

            return holder;
        }

        @Override
        public void onBindViewHolder(BackgroundBaseHolder backgroundBaseHolder, int i)
        {
            // A position outside the list leaves the holder unbound instead of throwing.
            if(items != null && items.size() > i) {
                backgroundBaseHolder.bind(items.get(i));
            }
        }

        @Override
        public int getItemCount()
        {
            // A null list shows an empty grid.
            return items != null ? items.size() : 0;
        }
    }
}
