/*
 * Hosts the album fragment and lets the user pick one image, returning its file path to the caller
 * as the "path" extra of a RESULT_OK intent. The toolbar's cloud item opens the system picker, and
 * the chosen content URI is turned into a file path. That path either goes straight back when the
 * starting intent carries selectBackground, or goes through PreviewActivity, whose own "path"
 * result is then relayed. Results from the preview and from RESULT_SINGLE_GALLERY requests both
 * end this activity.
 */
package kz.prilano.VTalk.activity.gallery.album_view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.gallery.preview_view.PreviewActivity;
import kz.prilano.VTalk.base.BaseActivity;
import kz.prilano.VTalk.utils.Utils;

/**
 * Wrapper to handle single fragment
 */
public class AlbumSingleActivity extends BaseActivity implements Constants {
    /**
     * Public request code; a RESULT_OK result under it is relayed unchanged as the "path" extra
     * and finishes this activity.
     */
    public static final int RESULT_SINGLE_GALLERY = 1304;
    private final int GET_CROPPED_REQUEST_CODE = 1303;
    private final int GALLERY_STANDARD_REQUEST_CODE = 1305;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_single);

        Toolbar toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.gallery));

        getSupportFragmentManager().beginTransaction().add(R.id.frame, AlbumFragment.newInstance(0)).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_album_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.cloud:
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                try {
                    // If no app can handle the pick intent, the exception is printed and the menu
                    // event is still reported as handled.
                    startActivityForResult(photoPickerIntent, GALLERY_STANDARD_REQUEST_CODE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results fall through with no effect, so the activity stays open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case GET_CROPPED_REQUEST_CODE:
                    setResult(RESULT_OK, new Intent().putExtra("path", data.getStringExtra("path")));
                    finish();
                    break;
                case RESULT_SINGLE_GALLERY:
                    setResult(RESULT_OK, new Intent().putExtra("path", data.getStringExtra("path")));
                    finish();
                    break;
                case GALLERY_STANDARD_REQUEST_CODE:
                    if (data != null) {
                        Uri selectedImageUri = data.getData();
                        // Utils.getPath turns the content URI into a file path; when it yields
                        // null nothing happens and the user stays on this screen.
                        String selectedImagePath = Utils.getPath(this, selectedImageUri);
                        if (selectedImagePath != null) {
                            // selectBackground skips the preview, so the picked path goes straight
                            // back to the caller.
                            if (getIntent().getBooleanExtra("selectBackground", false)) {
                                setResult(RESULT_OK, new Intent().putExtra("path", selectedImagePath));
                                finish();
                            } else {
                                Intent intent = new Intent(getApplicationContext(), PreviewActivity.class);
                                intent.putExtra("path", selectedImagePath);
                                // The preview's answer comes back under GET_CROPPED_REQUEST_CODE
                                // and is relayed by the first case of this switch.
                                startActivityForResult(intent, GET_CROPPED_REQUEST_CODE);
                            }
                        }
                    }
                    break;
            }
        }
    }
}
