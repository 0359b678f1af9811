/*
 * Drives a RecyclerView over one mixed list that holds contact entries, address-book entries and
 * button rows, choosing each row's layout and holder from the runtime class of its element.
 * getItemViewType turns an element into a type code; onCreateViewHolder builds the matching holder
 * and onBindViewHolder casts by the same code, so all three methods must stay in step. The contact
 * manager and its bitmap cache are fetched only once the adapter is attached to a RecyclerView.
 * addItems appends without notifying, while itemUpdate and itemDelete find an element by equals
 * and notify only that one row.
 */
package kz.prilano.VTalk.activity.main.contacts;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.main.view_holders.ContactAddressbookViewHolder;
import kz.prilano.VTalk.activity.main.view_holders.ContactListViewHolder;
import kz.prilano.VTalk.activity.main.view_holders.ContactViewHolderBase;
import kz.prilano.VTalk.core.AddressBookItem;
import kz.prilano.VTalk.core.ContactItem;
import kz.prilano.VTalk.core.RecyclerViewAdapter;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.ContactManagerKt;

public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Constants {
    public static final String TAG = "ContactsAdapter";
    private LruCache<Integer, Bitmap> mMemoryCache;
    ArrayList<Object> items = new ArrayList<>();
    RecyclerViewAdapter.OnAdapterClickListener<Object> adapterClickListener;
    ContactManager contactManager;
    /**
     * Type codes shared by getItemViewType, onCreateViewHolder and onBindViewHolder; a new row
     * kind needs a case in all three.
     */
    private final static int CONTACT_ITEM = 301, CONTACT_ITEM_BUTTON = 302, ADDRESSBOOK_ITEM = 303;

    public ContactAdapter(RecyclerViewAdapter.OnAdapterClickListener<Object> adapterClickListener) {
        this.adapterClickListener = adapterClickListener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Needs the RecyclerView's context, so these fields stay null until the adapter is
        // attached.
        contactManager = ContactManagerKt.getContactManager(recyclerView.getContext());
        mMemoryCache = contactManager.getmMemoryCache();
    }

    @Override
    public int getItemViewType(int position) {
        // Any element that is neither a ContactItem nor an AddressBookItem, such as an ItemButton,
        // falls through to the button row.
        return (items.get(position) instanceof ContactItem ? CONTACT_ITEM :
                (items.get(position) instanceof AddressBookItem ? ADDRESSBOOK_ITEM : CONTACT_ITEM_BUTTON));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A view type outside the three codes leaves this null.
        ContactViewHolderBase contactViewHolder = null;
        switch (viewType) {
            case CONTACT_ITEM:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item, parent, false);
                contactViewHolder = new ContactListViewHolder(view, adapterClickListener);
                break;
            case CONTACT_ITEM_BUTTON:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item_button, parent, false);
                contactViewHolder = new ContactButtonViewHolder(view);
                break;
            case ADDRESSBOOK_ITEM:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item_addressbook, parent, false);
                contactViewHolder = new ContactAddressbookViewHolder(view, adapterClickListener);
                break;
        }
        return contactViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case CONTACT_ITEM:
                ((ContactListViewHolder) holder).bind((ContactItem) items.get(position), position, items.size());
                break;
            case CONTACT_ITEM_BUTTON:
                ((ContactButtonViewHolder) holder).bind(null, position, items.size());
                break;
            case ADDRESSBOOK_ITEM:
                // The previous element is passed only when it is also an address-book entry; at
                // position 0, or after a contact or button row, the holder gets null.
                AddressBookItem prevItem = null;
                if (position > 0 && items.get(position - 1) instanceof AddressBookItem) {
                    prevItem = (AddressBookItem) items.get(position - 1);
                }
                ((ContactAddressbookViewHolder) holder).bind((AddressBookItem) items.get(position), prevItem);
                break;
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItems(List<Object> items) {
        // Does not notify the adapter, so the caller must refresh the RecyclerView after adding.
        this.items.addAll(items);
    }

    public void itemUpdate(Object item) {
        if (items != null) {
            int pos = items.indexOf(item);
            super.notifyItemChanged(pos);
        }
    }

    public void itemDelete(Object item) {
        if (items != null) {
            int pos = items.indexOf(item);
            // An element not in the list is ignored.
            if (pos < 0) return;
            // Removed before notifying so getItemCount already reflects the smaller list.
            items.remove(pos);
            super.notifyItemRemoved(pos);
        }
    }

    public ArrayList<ContactItem> getContactItems() {
        ArrayList<ContactItem> ret = new ArrayList<>();
        int size = items.size();
        // Keeps contacts in list order and skips address-book and button rows.
        for (int i = 0; i < size; i++)
            if (items.get(i) instanceof ContactItem)
                ret.add((ContactItem) items.get(i));
        return ret;
    }

    public ArrayList<Object> getItems() {
        // Returns the live list, so edits through it change the adapter without any notification.
        return items;
    }

    public static class ItemButton {

    }

}
