/*
 * Shows pictures or videos from one folder in a grid and lets the user pick a single file,
 * returning its path to the caller as the "path" extra. It reads the folder and page from the
 * starting intent and fills the grid from a background MediaStore query. A tap either returns the
 * path at once when the intent sets selectBackground, or opens PreviewActivity and relays the
 * "path" that the preview sends back.
 */
package kz.prilano.VTalk.activity.gallery.gallery_view;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.File;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.gallery.preview_view.PreviewActivity;
import kz.prilano.VTalk.activity.gallery.result_view.ResultItem;
import kz.prilano.VTalk.base.BaseActivity;
import kz.prilano.VTalk.core.CustomView.AutofitRecyclerView;
import kz.prilano.VTalk.core.DefaultAdapterClickListener;
import kz.prilano.VTalk.repo.ShareKt;

public class GallerySingleActivity extends BaseActivity implements Constants {
    private static final String TAG = "GallerySingleActivity";
    public static final int TAB_IMAGE = 0;
    public static final int TAB_VIDEO = 1;
    private AutofitRecyclerView recyclerView;
    private GallerySingleAdapter adapter;
    /**
     * Folder whose direct children are listed; compared with each file's parent path.
     */
    private String path;
    private int page;
    /**
     * Request code for PreviewActivity; only a RESULT_OK result under it is relayed in
     * onActivityResult.
     */
    private final int GET_CROPPED_REQUEST_CODE = 1303;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        Toolbar toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        path = getIntent().getStringExtra("path");
        page = getIntent().getIntExtra("page", TAB_IMAGE);

        recyclerView = (AutofitRecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setColumnWidth((int) getResources().getDimension(R.dimen.gallery_width));

        adapter = new GallerySingleAdapter(new DefaultAdapterClickListener<GallerySimpleItem>() {
            @Override
            public void onClick(GallerySimpleItem item) {
                super.onClick(item);

                // This local path shadows the folder field and holds the tapped file.
                final String path = item.getPath();
                // selectBackground skips the preview and returns the tapped path right away.
                if (getIntent().getBooleanExtra("selectBackground", false)) {
                    setResult(RESULT_OK, new Intent().putExtra("path", path));
                    finish();
                    return;
                }

                Intent intent = new Intent(getApplicationContext(), PreviewActivity.class);
                intent.putExtra("path", path);
                startActivityForResult(intent, GET_CROPPED_REQUEST_CODE);
            }
        });
        recyclerView.setAdapter(adapter);
        // Started after the adapter is set; rows reach adapter.getItems() through onProgressUpdate
        // on the main thread.
        refresh();

        if (page == TAB_IMAGE) getSupportActionBar().setTitle(getString(R.string.pictures));
        else if (page == TAB_VIDEO) getSupportActionBar().setTitle(getString(R.string.video));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, including a cancelled preview, leaves this grid open for another pick.
        if (resultCode == RESULT_OK && requestCode == GET_CROPPED_REQUEST_CODE) {
            setResult(RESULT_OK, new Intent().putExtra("path", data.getStringExtra("path")));
            finish();
        }
    }

    private void refresh() {
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            @TargetApi(11)
            protected Object doInBackground(Object[] params) {
                Uri targetUri = null;
                String[] proj = null;
                String where = null;

                // Before Honeycomb the Images or Video table is read unfiltered; later versions
                // read the Files table, keeping rows of the page's media type with a non-null
                // DATA.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    if (page == TAB_IMAGE) {
                        targetUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        proj = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
                    } else if (page == TAB_VIDEO) {
                        targetUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        proj = new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};
                    }
                } else {
                    if (page == TAB_IMAGE) {
                        where = MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " AND " + MediaStore.Files.FileColumns.DATA + " NOT NULL";
                    } else if (page == TAB_VIDEO) {
                        where = MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " AND " + MediaStore.Files.FileColumns.DATA + " NOT NULL";
                    }

                    targetUri = MediaStore.Files.getContentUri("external");
                    proj = new String[]{MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns._ID};
                }

                // Sorted by _ID descending, so higher ids come first; column 0 is the path and
                // column 1 the id.
                Cursor cursor = managedQuery(targetUri, proj, where, null, MediaStore.Files.FileColumns._ID + " desc");
                if (cursor != null && cursor.getCount() > 0) {
                    while (!cursor.isClosed() && cursor.moveToNext()) {
                        String data = cursor.getString(0);
                        int id = cursor.getInt(1);

                        File file = new File(data);
                        String parent = file.getAbsolutePath();
                        // Drops the file name, e.g. /sdcard/Pictures/b.png gives /sdcard/Pictures,
                        // so only files directly in path are listed.
                        String correctPath = parent.substring(0, parent.lastIndexOf(File.separator));

                        if (correctPath.equals(path)) {
                            GallerySimpleItem item = new GallerySimpleItem(data, id);
                            for (ResultItem i : ShareKt.getShare().getResultItems()) {
                                if (i.getPath().equals(item.getPath())) {
                                    break;
                                }
                            }

                            // Handed to the main thread through publishProgress, which adds it to
                            // the adapter's list and redraws after each match.
                            publishProgress(item);
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                // The adapter's own list grows here on the main thread, and the whole grid is
                // redrawn after each addition.
                adapter.getItems().add((GallerySimpleItem) values[0]);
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
                // Home goes through onBackPressed, just like the system Back key.
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
