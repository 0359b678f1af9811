package kz.prilano.VTalk.activity.gallery.gallery_view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.gallery.result_view.ResultItem;
import kz.prilano.VTalk.core.DefaultActionMode;
import kz.prilano.VTalk.repo.ShareKt;

/**
 * ViewHolder pattern to be abstract from GalleryAdapter elements
 */
public class GalleryBaseHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    protected ImageView imageView;
    protected Context context;
    protected GalleryActivity activity;
    protected GalleryItem item;
    protected DefaultActionMode actionMode;

    private FrameLayout selected;

    public GalleryBaseHolder(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.imageView);
        selected = (FrameLayout) itemView.findViewById(R.id.selected);

        context = itemView.getContext();
        // The holder must be inflated with a GalleryActivity context, or this cast throws.
        activity = (GalleryActivity) context;
        actionMode = activity.getActionMode();

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    protected void bind(GalleryItem item) {
        this.item = item;
        if (item.isSelected()) {
            selected.setVisibility(View.VISIBLE);
        } else {
            selected.setVisibility(View.GONE);
        }

        Glide.with(activity).load("file://" + item.getPath()).asBitmap().override(250, 250)
                .placeholder(R.drawable.empty_picture).error(R.drawable.empty_picture).into(imageView);
    }

    @Override
    public void onClick(View view) {
        // delegate click event to onLongClick(...)
        onLongClick(view);
    }

    /**
     * Once user presses on item that should not be considered as a usual click
     * Instead, onLongClick() shows selection mode to perform multiple items selection
     */
    @Override
    public boolean onLongClick(View view) {
        // Any tap on a cell enters selection mode if it is not running yet.
        if (!actionMode.isActionMode()) actionMode.startActionMode();

        item.setSelected(!item.isSelected());

        /**
         * ResultItems stored in memory
         * If the item was deselected, remove it from them
         */
        ArrayList<ResultItem> array = ShareKt.getShare().getResultItems();
        // Deselecting removes the first entry with the same path from the shared list. Selecting
        // adds nothing here; done() adds the picks.
        if (!item.isSelected()) {
            for (ResultItem i : array) {
                if (i.getPath().equals(item.getPath())) {
                    array.remove(i);
                    break;
                }
            }
        }

        actionMode.notifyAdapterUpdate(item);

        // refresh action mode menu
        actionMode.invalidate();

        // finish action mode once nothing is selected
        actionMode.finishActionMode();

        return true;
    }
}
