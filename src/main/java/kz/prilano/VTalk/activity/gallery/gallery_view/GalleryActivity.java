/*
 * Shows pictures or videos from one folder in a grid and lets the user select several, adding each
 * selected file to the shared result list from ShareKt.getShare() when Done is tapped. The
 * starting intent gives the folder ("path") and the page (TAB_IMAGE or TAB_VIDEO). refresh()
 * queries MediaStore on a background thread and streams matching files into items, which the
 * adapter shows by reference. Taps in GalleryBaseHolder toggle an item's selected flag and drive
 * the DefaultActionMode held here; its menu holds Done, and ending it clears every selection.
 */
package kz.prilano.VTalk.activity.gallery.gallery_view;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.util.ArrayList;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.gallery.result_view.ResultItem;
import kz.prilano.VTalk.base.BaseActivity;
import kz.prilano.VTalk.core.CustomView.AutofitRecyclerView;
import kz.prilano.VTalk.core.DefaultActionMode;
import kz.prilano.VTalk.repo.ShareKt;

/**
 * Gallery wrapper activity to handle gallery view automatically
 */
public class GalleryActivity extends BaseActivity implements Constants {
    private static final String TAG = "GalleryActivity";

    /**
     * TAB_IMAGE -> pictures page
     * TAB_VIDEO -> videos page
     */
    public static final int TAB_IMAGE = 0;
    public static final int TAB_VIDEO = 1;

    private AutofitRecyclerView recyclerView;
    private GalleryAdapter adapter;
    /**
     * Filled on the main thread from the background task in refresh() and shared by reference with the adapter. The
     * action mode and the selection helpers walk the same list.
     */
    private ArrayList<GalleryItem> items = new ArrayList<>();
    /**
     * Folder whose direct children are shown; compared for equality with each media file's parent
     * path.
     */
    private String path;
    /**
     * TAB_IMAGE or TAB_VIDEO; picks both the MediaStore query and the type code written in done().
     */
    private int page;

    /**
     * Shared with every GalleryBaseHolder through getActionMode(), so cell taps and this activity
     * work on the same mode.
     */
    private DefaultActionMode actionMode = new DefaultActionMode(this) {
        @Override
        public void notifyAdapterUpdate(Object o) {
            adapter.itemUpdate((GalleryItem) o);
        }

        @Override
        public void finishActionMode() {
            // Holders call this after each toggle; the mode only ends once no item is selected, so
            // deselecting one of several keeps the bar open.
            if (getSelectedCount() == 0) super.finishActionMode();
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.menu_gallery_context, menu);
            return super.onCreateActionMode(actionMode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            setAllMenuVisible(menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode _actionMode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.done:
                    done();
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            super.onDestroyActionMode(actionMode);

            // Leaving the mode clears every selected flag and redraws only the cells that changed.
            for (GalleryItem item : items) {
                if (item.isSelected()) {
                    item.setSelected(false);
                    adapter.itemUpdate(item);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        Toolbar toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        setSupportActionBar(toolbar);

        /**
         * Pass path to access storage and page to specify pictures -> videos
         */
        path = getIntent().getStringExtra("path");
        page = getIntent().getIntExtra("page", TAB_IMAGE);
        // refresh() starts before the adapter exists; its rows arrive through onProgressUpdate on
        // the main thread, which can only run after onCreate returns and adapter is set.
        refresh();

        recyclerView = (AutofitRecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setColumnWidth((int) getResources().getDimension(R.dimen.gallery_width));

        // The adapter keeps this same list, so additions in onProgressUpdate show after
        // notifyDataSetChanged.
        adapter = new GalleryAdapter(items);
        recyclerView.setAdapter(adapter);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (page == TAB_IMAGE) getSupportActionBar().setTitle(getString(R.string.pictures));
        else if (page == TAB_VIDEO) getSupportActionBar().setTitle(getString(R.string.video));
    }

    /**
     * Loads pictures or videos of the current page that lie in the given folder
     */
    private void refresh() {
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            @TargetApi(11)
            protected Object doInBackground(Object[] params) {
                Uri targetUri = null;
                String[] proj = null;
                String where = null;

                // Below Honeycomb the Images or Video table is read with no filter; from Honeycomb
                // on, the combined Files table is read and filtered by the page's media type and a
                // non-null DATA column.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    if (page == TAB_IMAGE) {
                        targetUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        proj = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
                    }
                    else if (page == TAB_VIDEO) {
                        targetUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        proj = new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};
                    }
                }
                else {
                    if (page == TAB_IMAGE) {
                        where = MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " AND " + MediaStore.Files.FileColumns.DATA + " NOT NULL";
                    }
                    else if (page == TAB_VIDEO) {
                        where = MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " AND " + MediaStore.Files.FileColumns.DATA + " NOT NULL";
                    }

                    targetUri = MediaStore.Files.getContentUri("external");
                    proj = new String[]{MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns._ID};
                }

                // Rows come highest _ID first; column 0 is the file path and column 1 its id,
                // matching the projection order in both branches.
                Cursor cursor = managedQuery(targetUri, proj, where, null, MediaStore.Files.FileColumns._ID + " desc");
                if (cursor != null && cursor.getCount() > 0) {
                    while (!cursor.isClosed() && cursor.moveToNext()) {
                        String data = cursor.getString(0);
                        int id = cursor.getInt(1);

                        File file = new File(data);
                        String parent = file.getAbsolutePath();
                        // Strips the file name to get its folder, e.g. /sdcard/DCIM/Camera/a.jpg
                        // gives /sdcard/DCIM/Camera; only files directly in path match, not those
                        // in subfolders.
                        String correctPath = parent.substring(0, parent.lastIndexOf(File.separator));

                        if (correctPath.equals(path)) {
                            GalleryItem item = new GalleryItem(data, id);
                            // Files already in the shared result list start selected, so earlier
                            // picks reappear checked when this gallery opens again.
                            for (ResultItem i : ShareKt.getShare().getResultItems()) {
                                if (i.getPath().equals(item.getPath())) {
                                    item.setSelected(true);
                                    break;
                                }
                            }

                            // Each match is posted to the main thread one at a time, so the grid
                            // fills while the query is still running.
                            publishProgress(item);
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                // Runs on the main thread, the only place where items grows.
                items.add((GalleryItem) values[0]);
                adapter.notifyDataSetChanged();
            }
        };
        asyncTask.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Counts selected flags over the whole list; decides whether the action mode may end.
     */
    private int getSelectedCount() {
        int result = 0;
        for (GalleryItem item : items) {
            if (item.isSelected()) result++;
        }
        return result;
    }

    public ArrayList<GalleryItem> getSelectedItems() {
        ArrayList<GalleryItem> result = new ArrayList<GalleryItem>();
        for (GalleryItem item : items) {
            if (item.isSelected()) result.add(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode, which clears selections through onDestroyActionMode; a
        // second Back closes the activity.
        if (actionMode.isActionMode()) actionMode.finishActionModeNow();
        else super.onBackPressed();
    }

    private void done() {
        // This local list shadows the field and holds only the selected items.
        ArrayList<GalleryItem> items = getSelectedItems();
        for (GalleryItem item : items) {
            // The page picks the type code given to ResultItem: 3 on the picture page, 5
            // otherwise.
            int type = (page == TAB_IMAGE)? 3: 5;
            ShareKt.getShare().addResultItem(new ResultItem(type, item.getPath()));
        }

        // The result carries no intent; the picks travel only through the shared result list.
        setResult(RESULT_OK);
        finish();
    }

    public int getPage() {
        return page;
    }

    private void setAllMenuVisible(Menu menu) {
        menu.findItem(R.id.done).setVisible(true);
    }

    public DefaultActionMode getActionMode() {
        return actionMode;
    }
}
