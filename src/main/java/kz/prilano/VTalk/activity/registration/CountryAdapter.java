/*
 * Adapts a list of countries for a RecyclerView, showing each caption and "+" phone code. A letter
 * header appears only on the first row of each run of captions sharing a first character, and row
 * taps are passed to the listener. It also implements `SectionIndexer` by treating each item as
 * its own section.
 */
package kz.prilano.VTalk.activity.registration;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import java.util.ArrayList;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.CountryItem;
import kz.prilano.VTalk.core.RecyclerViewAdapter;

public class CountryAdapter extends RecyclerViewAdapter<CountryViewHolder, CountryItem> implements SectionIndexer {

    private OnAdapterClickListener<CountryItem> onAdapterClickListener;

    public CountryAdapter(ArrayList<CountryItem> items,
                          OnAdapterClickListener<CountryItem> onAdapterClickListener) {
        super(items);
        this.onAdapterClickListener = onAdapterClickListener;
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_item, null);
        return new CountryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CountryViewHolder holder, int posOri) {
        CountryItem item = items.get(posOri);

        holder.caption.setText(item.getCaption());
        // For example, phone code "7" is displayed as "+7".
        holder.phoneCode.setText("+" + item.getPhoneCode());

        // Captions must be non-empty. The comparison is case-sensitive and relies on the list
        // being ordered so that same-letter captions are adjacent.
        String curLet = item.getCaption().substring(0, 1);

        // The letter is shown only on the first item of each letter group
        if(posOri > 0){

            String prevLet = items.get(posOri-1).getCaption().substring(0, 1);

            if(curLet.equals(prevLet)){
                curLet = "";
            }

        }

        holder.letter.setText(curLet);

        // Set on every bind so the lambda refers to the item now in this row.
        holder.view.setOnClickListener(view ->
                onAdapterClickListener.onClick(item)
        );

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Object[] getSections() {
        return items.toArray();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return position;
    }
}
