/*
 * Links an AsyncTask to an ImageView so that a load meant for a view that now shows other data can
 * be found and cancelled. The view shows an AsyncDrawable that weakly references its task, and
 * getImageLoader reads that task back from the view. cancelPotentialWork compares the task's
 * stored item with the new data to decide whether to cancel the task or keep it.
 */
package kz.prilano.VTalk.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class AsyncImageLoader extends AsyncTask<Object, Void, Object> {
    private WeakReference<ImageView> imageViewReference;
    private Object itemData;

    public AsyncImageLoader(ImageView imageView) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
        imageViewReference = new WeakReference<ImageView>(imageView);
    }

    // Remember the item this task works on.
    @Override
    protected Object doInBackground(Object... params) {
        // Only params[0] is kept; cancelPotentialWork later compares it against the data a view is
        // about to load.
        itemData = params[0];
        return null;
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Object bitmap) {
        if (isCancelled()) {
            bitmap = null;
        }

        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            final AsyncImageLoader bitmapWorkerTask = getImageLoader(imageView);
            // The bitmap is set only if the view still points at this task, so a late result for a
            // view reused for other data is dropped. If the view was collected, get() yields null,
            // getImageLoader returns null, and the check fails before imageView is touched.
            if (this == bitmapWorkerTask) {
                imageView.setImageBitmap((Bitmap) bitmap);
            }
        }
    }

    public Object getItem() {
        return itemData;
    }

    public static AsyncImageLoader getImageLoader(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable downloadedDrawable = (AsyncDrawable) drawable;
                return downloadedDrawable.getImageLoader();
            }
        }
        return null;
    }

    public static boolean cancelPotentialWork(Object data, ImageView imageView) {
        final AsyncImageLoader bitmapWorkerTask = getImageLoader(imageView);

        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.getItem();
            // The comparison is by reference, not equals, so equal but distinct data objects still
            // cancel the running task. A task whose background step has not stored an item yet is
            // cancelled too.
            if (bitmapData == null || bitmapData != data) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress.
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Placeholder drawable set on the view while its task runs. It holds the task only weakly, so
     * once the task is collected getImageLoader returns null and any new load may proceed.
     */
    public static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<AsyncImageLoader> imageLoaderWeakReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, AsyncImageLoader bitmapWorkerTask) {
            super(res, bitmap);
            imageLoaderWeakReference = new WeakReference<AsyncImageLoader>(bitmapWorkerTask);
        }

        public AsyncImageLoader getImageLoader() {
            return imageLoaderWeakReference.get();
        }
    }
}
