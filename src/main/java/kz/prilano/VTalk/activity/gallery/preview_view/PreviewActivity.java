/*
 * Decodes the picture named by the "path" extra at reduced size and turns camera shots upright
 * from their EXIF orientation. It crops the centre square and shows it. The ok menu item writes
 * that square as a JPEG into the cache directory and returns the file's absolute path. save uses
 * the bitmap field that onCreate fills, so the crop always exists before anything is written.
 */
package kz.prilano.VTalk.activity.gallery.preview_view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.base.BaseActivity;

/**
 * Shows the picked picture cropped to its centre square and, on "ok", returns the path of the
 * cropped copy under the "path" extra.
 */
public class PreviewActivity extends BaseActivity {
    // longest side the crop is decoded at
    private static final int MAX_SIZE = 1024;
    /**
     * The cropped square built in onCreate; save compresses this same bitmap.
     */
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        // "path" is a plain file path, or a file:// uri string when it comes from the camera.
        String path = Uri.parse(getIntent().getStringExtra("path")).getPath();
        // A null result means the file could not be decoded, and the activity then closes without
        // setting a result.
        bitmap = crop(path, getIntent().getBooleanExtra("fromCamera", false));
        if (bitmap == null) {
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.imageView)).setImageBitmap(bitmap);
    }

    private Bitmap crop(String path, boolean fromCamera) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This bounds-only pass fills outWidth and outHeight without decoding any pixels.
        BitmapFactory.decodeFile(path, options);
        // The sample size is the shorter side divided by MAX_SIZE, and at least 1. A 4000x3000
        // photo gives 3000/1024 = 2 and decodes at 2000x1500. A picture whose shorter side is
        // under 2048 decodes at full size.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / MAX_SIZE);
        options.inJustDecodeBounds = false;
        Bitmap source = BitmapFactory.decodeFile(path, options);
        if (source == null) return null;

        Matrix matrix = new Matrix();
        // Camera photos keep their rotation in EXIF only.
        if (fromCamera) {
            try {
                // A missing tag reads as normal and leaves the matrix as identity. If the EXIF
                // read fails, the matrix also stays as it is and the crop goes on unrotated.
                int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // size is the shorter side, and the offsets centre the square on the longer side. A
        // 2000x1500 source gives a size of 1500 starting at x 250, y 0. The matrix then rotates
        // that square, and true asks for filtering.
        int size = Math.min(source.getWidth(), source.getHeight());
        return Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size, matrix, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.simple_ok, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the ok item is handled here; other items go to BaseActivity.
        if (item.getItemId() == R.id.ok) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        // The timestamp in the name makes each saved crop a new file in the app cache directory.
        File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The JPEG is written at quality 90. If the write fails, the activity stays open with
            // no result.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The result uses the same "path" key as the incoming extra, but now it holds a plain
        // absolute path rather than a uri string.
        setResult(RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
        finish();
    }
}
