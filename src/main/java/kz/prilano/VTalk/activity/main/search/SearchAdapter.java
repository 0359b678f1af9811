/*
 * Shows a mixed search result list in a RecyclerView, choosing each row's layout and holder from
 * the runtime class of the object at that position in one shared list. The list is handed in by
 * setItems and grown in place by addItems and removeFooter, none of which notify the view, so
 * callers must notify afterwards; itemUpdate and itemDelete notify on their own. The contact
 * manager is fetched only when the adapter is attached, so chat rows can only be bound after that.
 * Clicks from contact, chat, address book and load-more rows all go to the one listener given to
 * the constructor.
 */
package kz.prilano.VTalk.activity.main.search;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.main.view_holders.ContactAddressbookViewHolder;
import kz.prilano.VTalk.activity.main.view_holders.ContactListViewHolder;
import kz.prilano.VTalk.core.AddressBookItem;
import kz.prilano.VTalk.core.ContactItem;
import kz.prilano.VTalk.core.Log;
import kz.prilano.VTalk.core.RecyclerViewAdapter;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.ContactManagerKt;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Constants {

    /**
     * View type codes returned by getItemViewType and matched in both onCreateViewHolder and
     * onBindViewHolder; the values only need to be distinct from each other.
     */
    private static final int SEARCH_HEADER = 201;
    private static final int SEARCH_FOOTER = 202;
    private static final int SEARCH_CONTACT_ITEM = 203;
    private static final int SEARCH_CHAT_ITEM = 204;
    private static final int ADDRESSBOOK_ITEM = 303;

    private RecyclerViewAdapter.OnAdapterClickListener<Object> adapterClickListener;
    /**
     * Starts as an empty immutable list, so getItemCount is 0 until setItems supplies the caller's
     * list, which is then read and changed in place.
     */
    private List<Object> items = Collections.emptyList();
    private ContactManager contactManager;
    /**
     * Passed to each chat row at bind time, so it must be set before the rows are bound to have
     * effect.
     */
    private String query;

    public SearchAdapter(RecyclerViewAdapter.OnAdapterClickListener<Object> adapterClickListener) {
        this.adapterClickListener = adapterClickListener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Chat rows read the current user id and contacts from this manager, so binding a chat row
        // needs the adapter to be attached first.
        contactManager = ContactManagerKt.getContactManager(recyclerView.getContext());
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in this order, and any object that is none of the four classes, such as a
        // SearchHeaderItem, becomes a header row.
        return items.get(position) instanceof ContactItem ? SEARCH_CONTACT_ITEM :
                items.get(position) instanceof SearchChatItem ? SEARCH_CHAT_ITEM :
                        items.get(position) instanceof SearchLoadMoreItem ? SEARCH_FOOTER :
                                items.get(position) instanceof AddressBookItem ? ADDRESSBOOK_ITEM :
                                        SEARCH_HEADER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for a code outside the five constants, which getItemViewType never
        // returns.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case SEARCH_HEADER: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_contact_header, parent, false);
                holder = new SearchHeaderVH(view);
                break;
            }
            case SEARCH_CONTACT_ITEM: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item, parent, false);
                holder = new ContactListViewHolder(view, adapterClickListener);
                break;
            }
            case SEARCH_CHAT_ITEM: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_message_item, parent, false);
                holder = new SearchChatItemViewHolder(view, adapterClickListener);
                break;
            }
            case ADDRESSBOOK_ITEM: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item_addressbook, parent, false);
                holder = new ContactAddressbookViewHolder(view, adapterClickListener);
                break;
            }
            case SEARCH_FOOTER: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);
                holder = new SearchLoadMoreVH(view);
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The type is recomputed from the item at this position rather than taken from the holder,
        // so the casts below hold only if the list has not changed since the holder was created.
        switch (getItemViewType(position)) {
            case SEARCH_HEADER: {
                SearchHeaderVH searchHeader = (SearchHeaderVH) holder;
                // The header shows a fixed string resource, not a result count.
                searchHeader.counter.setText(R.string.search_results_header);
                break;
            }
            case SEARCH_CONTACT_ITEM: {
                ((ContactListViewHolder) holder).bind((ContactItem) items.get(position), position, items.size());
                break;
            }
            case SEARCH_CHAT_ITEM: {
                SearchChatItem item = (SearchChatItem) items.get(position);

                // Picks the other party of the message: with connection user 7, a message from 7
                // to 12 gives 12, and a message from 12 to 7 also gives 12.
                int userId = contactManager.getConnectionUserId() == item.getContactFromId()
                        ? item.getContactToId() : item.getContactFromId();

                ContactItem contactItem = contactManager.getContactItem(userId);
                // With no known contact the row is not bound and is hidden.
                if (contactItem == null) {
                    Log.w("SearchAdapter", "contactItem == null for " + userId);
                    holder.itemView.setVisibility(View.GONE);
                    break;
                }

                // Holders are recycled, so a row hidden for a missing contact must be made visible
                // again when reused for a known one.
                holder.itemView.setVisibility(View.VISIBLE);
                ((SearchChatItemViewHolder) holder).bind(item, contactItem, query);
                break;
            }
            case ADDRESSBOOK_ITEM: {
                // The previous item is passed only when it is also an address book item; at
                // position 0 or after a contact or chat row it is null.
                AddressBookItem prevItem = null;
                if (position > 0 && items.get(position - 1) instanceof AddressBookItem) {
                    prevItem = (AddressBookItem) items.get(position - 1);
                }
                ((ContactAddressbookViewHolder) holder).bind((AddressBookItem) items.get(position), prevItem);
                break;
            }
            case SEARCH_FOOTER: {
                final SearchLoadMoreItem loadMoreItem = (SearchLoadMoreItem) items.get(position);
                SearchLoadMoreVH searchLoadMoreVH = (SearchLoadMoreVH) holder;
                // Set on every bind so a recycled footer reports the item now at this position,
                // which the listener receives as the same instance.
                searchLoadMoreVH.loadMore.setOnClickListener(v -> adapterClickListener.onClick(loadMoreItem));
                break;
            }
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setItems(List<Object> items) {
        this.items = items;
    }

    public boolean removeFooter() {
        // Reads the last element, so the list must not be empty; only a trailing load-more item is
        // removed.
        if (items.get(items.size() - 1) instanceof SearchLoadMoreItem) {
            items.remove(items.size() - 1);
            return true;
        }
        return false;
    }

    public void addItems(List<Object> items) {
        // Appends to the list object given to setItems without notifying the view.
        this.items.addAll(items);
    }

    public void itemUpdate(Object item) {
        if (items != null) {
            // The position is found with equals on the list's elements.
            int pos = items.indexOf(item);
            super.notifyItemChanged(pos);
        }
    }

    /**
     * An item that is not in the list is ignored.
     */
    public void itemDelete(Object item) {
        if (items != null) {
            int pos = items.indexOf(item);
            if (pos < 0) return;
            items.remove(pos);
            super.notifyItemRemoved(pos);
        }
    }

    /**
     * Marker with no state; its instances get a header row through the fallback in
     * getItemViewType.
     */
    static class SearchHeaderItem {

    }
    class SearchHeaderVH extends RecyclerView.ViewHolder {
        TextView counter;

        public SearchHeaderVH(View view) {
            super(view);
            counter = view.findViewById(R.id.counter);
        }
    }

    /**
     * Marker for the load-more row; its instance is handed back to the click listener when the row
     * is tapped.
     */
    static class SearchLoadMoreItem {

    }
    class SearchLoadMoreVH extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public TextView loadMore;

        public SearchLoadMoreVH(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);
            loadMore = v.findViewById(R.id.loadmore);
        }
    }
}
