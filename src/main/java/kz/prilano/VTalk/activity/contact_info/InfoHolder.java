/*
 * Holds one info row's root view plus its icon, data and hint views. They are looked up once in
 * the constructor, so InfoAdapter's binding can set them without searching the layout again.
 */
package kz.prilano.VTalk.activity.contact_info;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kz.prilano.VTalk.R;

class InfoHolder extends RecyclerView.ViewHolder {
    View view;
    ImageView icon;
    TextView data, hint;

    public InfoHolder(View itemView) {
        super(itemView);
        this.view = itemView;

        icon = (ImageView) view.findViewById(R.id.icon);
        data = (TextView) view.findViewById(R.id.data);
        hint = (TextView) view.findViewById(R.id.hint);
    }
}
