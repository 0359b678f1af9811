/*
 * Holder for one album tile. It shows the folder's last path segment as the caption, the file
 * count, and the cover picture loaded by Glide. A tap reports the bound AlbumItem to the adapter's
 * listener.
 */
package kz.prilano.VTalk.activity.gallery.album_view;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.RecyclerViewAdapter;

public class AlbumBaseHolder extends RecyclerView.ViewHolder {

    private static final String TAG = "AlbumBaseHolder";
    protected Context context;
    protected AppCompatActivity activity;
    protected ImageView imageView;
    protected TextView caption;
    protected TextView count;
    protected AlbumItem item;

    public AlbumBaseHolder(View itemView, RecyclerViewAdapter.OnAdapterClickListener<AlbumItem> listener) {
        super(itemView);
        context = itemView.getContext();
        // The tile must be inflated with an AppCompatActivity context, or this cast throws.
        activity = (AppCompatActivity) context;
        imageView = (ImageView) itemView.findViewById(R.id.imageView);
        caption = (TextView) itemView.findViewById(R.id.caption);
        count = (TextView) itemView.findViewById(R.id.count);
        // The lambda reads item when clicked, so it reports the most recently bound album, or null
        // before any bind.
        itemView.setOnClickListener(v -> listener.onClick(item));
    }

    protected void bind(AlbumItem item) {
        this.item = item;
        String path = item.getPath();
        int pos = path.lastIndexOf("/");
        // "/storage/DCIM/Camera" gives "Camera"; a path with no slash is shown whole.
        String folderName = pos >= 0 ? path.substring(pos + 1, path.length()) : path;
        caption.setText(folderName);
        count.setText(Integer.toString(item.getCount()));
        // The cover is a file name inside the album folder, so the two are joined into a file URI;
        // the empty picture shows while loading and on error.
        Glide.with(activity)
                .load("file://" + item.getPath() + "/" + item.getCover())
                .asBitmap()
                .placeholder(R.drawable.empty_picture)
                .error(R.drawable.empty_picture)
                .into(imageView);
    }
}
