/*
 * Adapts a list of SelectItem to rows holding a caption and a radio button, giving single-choice
 * selection. Tapping either the text or the button clears every item's selected flag, selects the
 * tapped item and redraws the list.
 */
package kz.prilano.VTalk.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import kz.prilano.VTalk.R;

public class SelectAdapter extends ArrayAdapter<SelectItem> {

    private Activity context;
    private ArrayList<SelectItem> items;

    public SelectAdapter(Activity context, ArrayList<SelectItem> objects) {
        super(context, R.layout.select_item, objects);
        this.context = context;
        this.items = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SelectItem item = items.get(position);
        View itemView = convertView;

        // Reuses a recycled row when the list passes one, inflating only when none exists.
        if (itemView == null) {
            itemView = context.getLayoutInflater().inflate(R.layout.select_item, null);
        }

        // Built per row so it captures that row's item; notifyDataSetChanged makes every visible
        // radio button re-read its item's flag.
        View.OnClickListener onClickListener = v -> {
            for (SelectItem item1 : items) {
                item1.setSelected(false);
            }
            item.setSelected(true);
            notifyDataSetChanged();
        };

        TextView textView = (TextView) itemView.findViewById(R.id.textView);
        textView.setText(item.getCaption());
        textView.setOnClickListener(onClickListener);

        RadioButton radioButton = (RadioButton) itemView.findViewById(R.id.radioButton);
        radioButton.setChecked(item.isSelected());
        radioButton.setOnClickListener(onClickListener);

        return itemView;
    }

}
