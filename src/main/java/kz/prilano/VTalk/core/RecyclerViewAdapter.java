/*
 * Base RecyclerView adapter that keeps its items in an ArrayList with fixed header and footer row
 * counts around them. Each item change goes through a method that turns a list index into an
 * adapter position by adding headerCount and then sends the matching notify call. indexOf finds an
 * item by equals or by its Indexed id, so a fresh copy of an item can update, move or remove the
 * listed one. getFilter swaps items for a filtered list and keeps the full list in orig until the
 * query is cleared. context is set only once the adapter is attached to a RecyclerView.
 */
package kz.prilano.VTalk.core;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Base adapter over an ArrayList of items. headerCount rows come before the items and footerCount
 * rows after them; adapter positions are shifted by headerCount. The filter keeps the unfiltered
 * list in orig while a query is active.
 */
public abstract class RecyclerViewAdapter<VH extends RecyclerView.ViewHolder, T> extends RecyclerView.Adapter<VH> implements Filterable {
    protected ArrayList<T> items = new ArrayList<>();
    /**
     * Non-null only while a query is active: it then holds the full list, and items holds the
     * filtered one.
     */
    protected ArrayList<T> orig;
    protected Context context;
    protected OnAdapterClickListener<T> onAdapterClickListener;
    private int headerCount;
    private int footerCount;

    public RecyclerViewAdapter() {
    }

    public RecyclerViewAdapter(OnAdapterClickListener<T> onAdapterClickListener) {
        this.onAdapterClickListener = onAdapterClickListener;
    }

    public RecyclerViewAdapter(ArrayList<T> items) {
        this.items = items;
    }

    public RecyclerViewAdapter(ArrayList<T> items, OnAdapterClickListener<T> onAdapterClickListener) {
        this.items = items;
        this.onAdapterClickListener = onAdapterClickListener;
    }

    public RecyclerViewAdapter(OnAdapterClickListener<T> onAdapterClickListener, int headerCount, int footerCount) {
        this.onAdapterClickListener = onAdapterClickListener;
        this.headerCount = headerCount;
        this.footerCount = footerCount;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        context = recyclerView.getContext();
    }

    @Override
    public int getItemCount() {
        // For example, 1 header, 5 items and 1 footer give 7 rows.
        return headerCount + items.size() + footerCount;
    }

    protected T getAdapterItem(int position) {
        // With one header, adapter position 1 maps to items index 0. A header or footer position
        // falls outside the list and throws, so callers must pass item rows only.
        return items.get(position - headerCount);
    }

    public ArrayList<T> getItems() {
        return items;
    }

    public void clearItems() {
        items.clear();
        // Dropping orig ends an active filter, so a later empty query cannot bring back the
        // cleared items.
        orig = null;
        notifyDataSetChanged();
    }

    public void itemAdd(T item) {
        items.add(item);
        // The new item is the last list element, so with 2 headers and now 3 items its row is 2 +
        // 3 - 1 = 4.
        notifyItemInserted(headerCount + items.size() - 1);
    }

    public void itemAddArrayAtBegin(ArrayList<T> newItems) {
        items.addAll(0, newItems);
        // Index 0 of the list is the first row after the headers, so the new block starts at
        // adapter position headerCount.
        notifyItemRangeInserted(headerCount, newItems.size());
    }

    public void itemUpdate(T item) {
        int pos = indexOf(item);
        if (pos >= 0)
            notifyItemChanged(headerCount + pos);
    }

    public void itemDelete(T item) {
        int pos = indexOf(item);
        if (pos >= 0) {
            items.remove(pos);
            notifyItemRemoved(headerCount + pos);
        }
    }

    /**
     * Moves the item to the top of the list, e.g. a conversation that just got a message.
     */
    public void itemMoveUp(T item) {
        int pos = indexOf(item);
        if (pos < 0)
            return;
        // Removing and reinserting at 0 shifts every item that was above pos down by one, which
        // notifyItemMoved describes. notifyItemChanged then redraws the moved row, because its
        // content may have changed as well.
        items.add(0, items.remove(pos));
        notifyItemMoved(headerCount + pos, headerCount);
        notifyItemChanged(headerCount);
    }

    /**
     * Greatest first, as itemMoveUp keeps it: the latest conversation on top.
     */
    public void sort(Comparator<T> comparator) {
        // reverseOrder puts the items the comparator ranks greatest first.
        Collections.sort(items, Collections.reverseOrder(comparator));
        notifyDataSetChanged();
    }

    /**
     * Finds the item by equals, or for Indexed items by their index field.
     */
    private int indexOf(T item) {
        int pos = items.indexOf(item);
        // The scan runs only when equals finds nothing. It compares getIndexField values and
        // returns the first match; for an item that is not Indexed the -1 from indexOf stands.
        if (pos < 0 && item instanceof Indexed)
            for (int i = 0; i < items.size(); i++)
                if (items.get(i) instanceof Indexed
                        && ((Indexed) items.get(i)).getIndexField() == ((Indexed) item).getIndexField())
                    return i;
        return pos;
    }

    /**
     * Keeps the items whose FilterData contains the query, ignoring case. An empty query shows
     * every item again.
     */
    @Override
    public Filter getFilter() {
        // The snapshot is taken when getFilter is called. It comes from orig while a query is
        // active, so a narrowed query searches the full list and not the previous result. Items
        // added after this call are not seen by the returned Filter.
        final ArrayList<T> snapshot = new ArrayList<>(orig != null ? orig : items);
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<T> source = snapshot;
                String query = constraint == null ? "" : constraint.toString().toLowerCase();
                ArrayList<T> result = new ArrayList<>();
                for (T item : source) {
                    // Every item must implement FilterData; otherwise this cast throws
                    // ClassCastException.
                    String data = ((FilterData) item).getFilterData();
                    // Both sides are lower-cased, so the query "an" matches "Anna". An item with
                    // null filter data matches only the empty query.
                    if (query.isEmpty() || (data != null && data.toLowerCase().contains(query)))
                        result.add(item);
                }
                FilterResults results = new FilterResults();
                results.values = result;
                results.count = result.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty query puts the full list back from orig and leaves filter mode.
                if (constraint == null || constraint.length() == 0) {
                    if (orig != null)
                        items = orig;
                    orig = null;
                    notifyDataSetChanged();
                    return;
                }
                // The full list is saved only on the first filtered result, so later queries keep
                // the original list and not a filtered one.
                if (orig == null)
                    orig = items;
                // results.values is the list built in performFiltering, hence the unchecked cast.
                items = (ArrayList<T>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public interface OnAdapterClickListener<T> {
        void onClick(T item);

        void onClick(T item, View view);

        void onMenuClick(int id, T item);

        void onMenuShow();

        void onMenuDismiss();

        void onLongClick(T item);

        void onLongClick(T item, View view);
    }

    public interface Indexed {
        int getIndexField();
    }

    public interface FilterData {
        String getFilterData();
    }
}
