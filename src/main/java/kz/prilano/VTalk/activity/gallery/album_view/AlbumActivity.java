/*
 * Hosts the tabbed album browser and runs the pick-then-send flow for media. The tabs come from a
 * ViewPager whose adapter is built with this activity. A menu action opens the system picker
 * instead, turns the chosen file into a typed ResultItem in the shared store and opens
 * ResultActivity. Albums picked in the tabs come back from GalleryActivity and also lead to
 * ResultActivity. When ResultActivity returns OK, the compress flag is passed back to this
 * activity's caller and the activity finishes.
 */
package kz.prilano.VTalk.activity.gallery.album_view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.gallery.result_view.ResultActivity;
import kz.prilano.VTalk.activity.gallery.result_view.ResultItem;
import kz.prilano.VTalk.base.BaseActivity;
import kz.prilano.VTalk.repo.ShareKt;
import kz.prilano.VTalk.utils.Utils;

public class AlbumActivity extends BaseActivity {

    /**
     * Request codes for startActivityForResult. RESULT_ADD is a result code, so sharing its value
     * with RESULT_GALLERY_STANDARD causes no clash.
     */
    public static final int RESULT_GALLERY_STANDARD = 1;
    public static final int RESULT_GALLERY_CUSTOM = 2;
    public static final int RESULT_GALLERY_SEND = 3;
    public static final int RESULT_ADD = 1;
    private static final String TAG = "AlbumActivity";
    private ViewPager viewPager;
    /**
     * Set when a child activity returns RESULT_ADD and cleared when ResultActivity is cancelled;
     * while it is set, Back reopens ResultActivity instead of leaving.
     */
    private boolean isAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_album);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new AlbumFragmentAdapter(getSupportFragmentManager(), this));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.gallery));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_album, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.gallery:
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/* video/*");
                // If no app handles the pick intent, the exception is printed and the menu action
                // does nothing more.
                try {
                    startActivityForResult(intent, RESULT_GALLERY_STANDARD);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                b = super.onOptionsItemSelected(item);
                break;
        }
        return b;
    }

    /**
     * AlbumFragment reads this to pass the current tab index to GalleryActivity.
     */
    public int getPage() {
        return viewPager.getCurrentItem();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on resultCode first. Activity.RESULT_OK is -1, RESULT_CANCELED is 0 and
        // RESULT_ADD is 1, so the three cases never overlap.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case RESULT_GALLERY_STANDARD:
                        if (data != null) {
                            Uri uri = data.getData();
                            // The content Uri is turned into a file path. A null data intent or a
                            // null path adds nothing, but ResultActivity is still opened below.
                            String path = Utils.getPath(this, uri);
                            if (path != null) {
                                File file = new File(path);
                                String mime = FileUtils.getMimeType(file);
                                ResultItem resultItem = new ResultItem(0, file.getAbsolutePath());
                                // item types: 3 picture, 5 video, 2 other file
                                if (mime != null) {
                                    // For example, "image/jpeg" gives type 3 and "video/mp4" gives
                                    // type 5.
                                    if (mime.contains("image"))
                                        resultItem.setType(3);
                                    else if (mime.contains("video"))
                                        resultItem.setType(5);
                                    else
                                        resultItem.setType(2);
                                } else
                                    resultItem.setType(2);
                                // No extras go on the ResultActivity intent, so the item travels
                                // only through this shared store.
                                ShareKt.getShare().addResultItem(resultItem);
                            }
                        }
                        Intent gallery_single_intent = new Intent(this, ResultActivity.class);
                        startActivityForResult(gallery_single_intent, RESULT_GALLERY_SEND);
                        break;
                    case RESULT_GALLERY_CUSTOM:
                        Intent gallery_activity_intent = new Intent(this, ResultActivity.class);
                        startActivityForResult(gallery_activity_intent, RESULT_GALLERY_SEND);
                        break;
                    case RESULT_GALLERY_SEND:
                        boolean compress;
                        // A missing data intent or a missing extra sends compress as false.
                        compress = data != null && data.getBooleanExtra("compress", false);
                        setResult(RESULT_OK, new Intent().putExtra("compress", compress));
                        finish();
                        break;
                }
                break;
            case RESULT_ADD:
                isAdd = true;
                break;
            case RESULT_CANCELED:
                // Only a cancel of ResultActivity clears isAdd; a cancel from the picker or from
                // GalleryActivity leaves it as it is.
                if (requestCode == RESULT_GALLERY_SEND)
                    isAdd = false;
                break;

        }
    }

    @Override
    public void onBackPressed() {
        if (isAdd) {
            Intent intent = new Intent(this, ResultActivity.class);
            startActivityForResult(intent, RESULT_GALLERY_SEND);
        } else {
            super.onBackPressed();
        }
    }
}
