/*
 * Lists the members of a group or broadcast under a header row that shows the member count. The
 * admin and broadcast flags are read once from the group's contact item in the constructor. They
 * decide which actions each member's bottom sheet offers, and menu picks and dismissals go to the
 * listener supplied by the owner. Row 0 is always the header, and every other row is a member.
 * Binding also keeps the contact manager's record of the current user's admin state in line with
 * the member list.
 */
package kz.prilano.VTalk.activity.group_info;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.ContactItem;
import kz.prilano.VTalk.core.RecyclerViewAdapter;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.ContactManagerKt;
import kz.prilano.VTalk.utils.SimpleUtilsKt;
import kz.prilano.VTalk.utils.Utils;

public class GroupInfoAdapter extends RecyclerViewAdapter<RecyclerView.ViewHolder, ContactItem> implements Constants {
    private static final int TYPE_CONTACT = 0;
    private static final int TYPE_HEADER = 1;

    private ContactItem groupContactItem;
    private ContactManager contactManager;
    private boolean isAdmin;
    private boolean isBroadcast;
    /**
     * Avatar cache taken from the contact manager and passed to Utils.loadAvatar for each row.
     */
    private LruCache<Integer, Bitmap> mMemoryCache;

    public GroupInfoAdapter(ContactItem contactItem, RecyclerViewAdapter.OnAdapterClickListener<ContactItem> onAdapterClickListener) {
        super(onAdapterClickListener, TYPE_HEADER, 0);
        // user types 3 and 4 carry admin rights, 4 is a broadcast
        isAdmin = SimpleUtilsKt.equalsToFirst(contactItem.getUserType(), 3, 4);
        isBroadcast = contactItem.getUserType() == 4;
        groupContactItem = contactItem;
    }

    /**
     * contactManager and the cache are first set here. Binding and the bottom sheet both use them,
     * which works because RecyclerView attaches an adapter before it binds any row.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        contactManager = ContactManagerKt.getContactManager(context);
        mMemoryCache = contactManager.getmMemoryCache();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This stays null only for a view type other than the two that getItemViewType returns.
        RecyclerView.ViewHolder holder = null;
        View view;
        switch (viewType) {
            case TYPE_CONTACT:
                view = View.inflate(context, R.layout.group_info_item, null);
                holder = new GroupMemberViewHolder(view);
                break;
            case TYPE_HEADER:
                view = View.inflate(context, R.layout.group_contact_header, null);
                holder = new GroupHeaderViewHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_CONTACT:
                GroupMemberViewHolder viewHolder = (GroupMemberViewHolder) holder;
                ContactItem item = getAdapterItem(position);
                viewHolder.isAdmin.setVisibility(item.isAdmin() ? View.VISIBLE : View.INVISIBLE);

                String name = item.getName();
                // The current user's row is labelled with the "you" string instead of a name. If
                // that row's admin flag disagrees with isAdmin, the contact manager is told to set
                // or unset the user as admin of this group.
                if (item.getId() == contactManager.getConnectionUserId()) {
                    name = context.getString(R.string.group_info_you);
                    if (item.isAdmin() != isAdmin) {
                        if (item.isAdmin())
                            contactManager.setMeAdmin(groupContactItem.getUser());
                        else
                            contactManager.unsetMeAdmin(groupContactItem.getUser());
                    }
                }

                viewHolder.name.setText(name);

                // A null status shows as empty text, which also clears any text left over from a
                // recycled row.
                if (item.getStatus() != null)
                    viewHolder.status.setText(item.getStatus());
                else
                    viewHolder.status.setText("");

                // Both listeners capture the position at bind time. itemAdd and itemDelete rebind
                // every row, so these captured positions stay current.
                viewHolder.view.setOnClickListener(v -> activateBottomSheet(v, position));
                viewHolder.view.setOnLongClickListener(v -> {
                    activateBottomSheet(v, position);
                    return true;
                });
                Utils.loadAvatar(viewHolder.letter, viewHolder.avatar, item, mMemoryCache);
                break;

            case TYPE_HEADER:
                GroupHeaderViewHolder headerViewHolder = (GroupHeaderViewHolder) holder;

                // The count is items.size() from the base adapter, so three entries show "(3):"
                // after the label.
                if (isBroadcast)
                    headerViewHolder.counter.setText(context.getString(R.string.broadcast_members) + " (" + items.size() + "):");
                else
                    headerViewHolder.counter.setText(context.getString(R.string.group_members) + " (" + items.size() + "):");
                break;
        }
    }

    /**
     * Opens the member menu for every row except the current user's own. Delete is shown only to
     * admins. Make-admin is shown only to admins of a non-broadcast group, and its title switches
     * to the unset command when the member is already an admin. save_internal is always hidden.
     */
    private void activateBottomSheet(View v, int position) {
        if (getAdapterItem(position).getId() != contactManager.getConnectionUserId()) {
            BottomSheet bottomSheet = new BottomSheet.Builder((Activity) v.getContext())
                    .sheet(R.menu.group_info_context)
                    .listener(menuItem -> {
                        // The member is looked up again by position when a menu item is picked,
                        // not when the sheet was built.
                        onAdapterClickListener.onMenuClick(menuItem.getItemId(), getAdapterItem(position));
                        return false;
                    })
                    .setOnDismissListener(dialog -> onAdapterClickListener.onMenuDismiss()).build();
            bottomSheet.getMenu().findItem(R.id.delete_user).setVisible(isAdmin);

            if ((getAdapterItem(position)).isAdmin()) {
                bottomSheet.getMenu().findItem(R.id.make_admin).setTitle(R.string.unset_admin_command);
            } else {
                bottomSheet.getMenu().findItem(R.id.make_admin).setTitle(R.string.set_admin_command);
            }

            bottomSheet.getMenu().findItem(R.id.make_admin).setVisible(isAdmin && !isBroadcast);
            bottomSheet.getMenu().findItem(R.id.save_internal).setVisible(false);

            bottomSheet.show();
        }
    }

    /**
     * A full refresh is used because both the header count and each row's captured position can
     * shift.
     */
    @Override
    public void itemAdd(ContactItem item) {
        super.itemAdd(item);
        notifyDataSetChanged();
    }

    @Override
    public void itemDelete(ContactItem item) {
        super.itemDelete(item);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? TYPE_HEADER : TYPE_CONTACT;
    }

    /**
     * Holds a member row's views. isAdmin is a text badge that is shown or hidden for each member.
     */
    private class GroupMemberViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView name;
        TextView status;
        ImageView avatar;
        TextView letter;
        TextView isAdmin;

        public GroupMemberViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            name = (TextView) itemView.findViewById(R.id.file_name);
            status = (TextView) itemView.findViewById(R.id.status);
            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            letter = (TextView) itemView.findViewById(R.id.letter);
            isAdmin = (TextView) itemView.findViewById(R.id.isAdmin);
        }
    }

    private class GroupHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView counter;

        public GroupHeaderViewHolder(View itemView) {
            super(itemView);
            counter = (TextView) itemView.findViewById(R.id.counter);
        }
    }

}
