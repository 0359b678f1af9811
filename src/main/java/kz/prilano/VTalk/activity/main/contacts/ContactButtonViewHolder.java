/*
 * Holds the invite row: tapping the send view starts an app invite through Utils.invite, and
 * binding picks the label text from the list size passed in.
 */
package kz.prilano.VTalk.activity.main.contacts;

import android.view.View;
import android.widget.TextView;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.main.view_holders.ContactViewHolderBase;
import kz.prilano.VTalk.core.ContactItem;
import kz.prilano.VTalk.utils.Utils;

public class ContactButtonViewHolder extends ContactViewHolderBase implements Constants {
    private TextView invite;
    private View send;

    public ContactButtonViewHolder(View view) {
        super(view);
        invite = (TextView) view.findViewById(R.id.invite);
        send = view.findViewById(R.id.send);
        send.setOnClickListener(v -> Utils.invite(v.getContext()));
    }

    @Override
    public void bind(ContactItem item, int position, int itemsSize) {
        super.bind(item, position, itemsSize);
        // With an empty list the label reads share_app; with one or more items, including this
        // row, it reads share_text.
        if (itemsSize == 0)
            invite.setText(itemView.getResources().getString(R.string.share_app));
        else invite.setText(itemView.getResources().getString(R.string.share_text));
    }

}
