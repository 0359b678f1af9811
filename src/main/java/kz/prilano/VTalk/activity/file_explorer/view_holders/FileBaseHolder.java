/*
 * Base list holder for the file explorer. It stores the bound item and its File and mirrors the
 * item's selected flag on the row view. A tap in action mode toggles selection and reports it to
 * the action mode, while a tap outside action mode opens the file. A long press starts action mode
 * if needed and also toggles selection. Subclasses override bind and call it first.
 */
package kz.prilano.VTalk.activity.file_explorer.view_holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.file_explorer.FileExplorerActivity;
import kz.prilano.VTalk.core.DefaultActionMode;
import kz.prilano.VTalk.core.FileExplorerItem;
import kz.prilano.VTalk.core.FileOpen;

public class FileBaseHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    private View view;
    protected FileExplorerItem item;
    protected FileExplorerActivity activity;
    protected DefaultActionMode actionMode;
    protected File file;

    public FileBaseHolder(View itemView) {
        super(itemView);
        view = itemView;
        // The row must be inflated with a FileExplorerActivity context, or this cast throws; the
        // action mode is read once here and used by every later click.
        activity = (FileExplorerActivity) itemView.getContext();
        actionMode = activity.getActionMode();
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    public void bind(FileExplorerItem item) {
        this.item = item;
        file = item.getFile();
        view.setSelected(item.isSelected());
    }

    @Override
    public void onClick(View view) {
        if (actionMode.isActionMode()) {
            item.setSelected(!item.isSelected());
            actionMode.notifyAdapterUpdate(item);
            actionMode.invalidate();
            actionMode.finishActionMode();
        } else {
            try {
                // Any failure to open the file is logged and reported to the user with a toast.
                FileOpen.openFile(activity, file);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(activity, R.string.file_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (!actionMode.isActionMode())
            actionMode.startActionMode();
        item.setSelected(!item.isSelected());
        actionMode.notifyAdapterUpdate(item);
        actionMode.invalidate();
        actionMode.finishActionMode();
        // Returning true consumes the long press, so Android does not also deliver a click.
        return true;
    }
}
