/*
 * Caches a country row's root view and its caption, letter and phone-code text views, looked up
 * once per holder. `CountryAdapter` fills them on each bind and attaches the click listener to the
 * root.
 */
package kz.prilano.VTalk.activity.registration;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import kz.prilano.VTalk.R;

class CountryViewHolder extends RecyclerView.ViewHolder {

    View view;
    TextView caption;
    TextView letter;
    TextView phoneCode;

    public CountryViewHolder(View itemView) {
        super(itemView);

        this.view = itemView;

        this.caption = itemView.findViewById(R.id.caption);
        this.phoneCode = itemView.findViewById(R.id.phoneCode);
        this.letter = itemView.findViewById(R.id.letter);
    }
}
