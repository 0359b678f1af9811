/*
 * Renders one chat search hit: the other party's name and avatar from a contact item, the message
 * text and a formatted date. The click listener is set once in the constructor and reads the item
 * field, which each bind overwrites, so a tap reports whatever item was bound last. The adapter
 * picks the contact and hides the row when none is found, so bind always receives a contact.
 */
package kz.prilano.VTalk.activity.main.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.ContactItem;
import kz.prilano.VTalk.core.RecyclerViewAdapter;
import kz.prilano.VTalk.repo.ContactManagerKt;
import kz.prilano.VTalk.utils.Utils;

public class SearchChatItemViewHolder extends RecyclerView.ViewHolder {

    private TextView name;
    private TextView letter;
    private TextView message;
    private View view;
    private ImageView avatar;
    private TextView date;
    /**
     * Null until the first bind, so a tap before binding passes null to the listener.
     */
    private SearchChatItem item;

    public SearchChatItemViewHolder(View view, RecyclerViewAdapter.OnAdapterClickListener<Object> adapterClickListener) {
        super(view);

        this.view = view;

        name = (TextView) view.findViewById(R.id.name);
        message = (TextView) view.findViewById(R.id.message);
        avatar = (ImageView) view.findViewById(R.id.avatar);
        letter = (TextView) view.findViewById(R.id.letter);
        date = (TextView) view.findViewById(R.id.date);

        view.setOnClickListener(v -> adapterClickListener.onClick(item));
        // Returning true consumes the long press, so it does nothing and no plain click follows
        // it.
        view.setOnLongClickListener(v -> true);
    }

    public void bind(SearchChatItem item, ContactItem contactItem, String query) {
        this.item = item;
        this.name.setText(contactItem.getName());
        // Formatted text set on the item wins over the raw message text.
        if (item.getText() != null) {
            message.setText(item.getText());
        } else {
            message.setText(item.getMessageText());
        }
        date.setText(Utils.getLastMessageDate(item.getMessageDate()));
        // The avatar or its letter fallback is drawn through the contact manager's memory cache,
        // fetched from this row's context on each bind.
        Utils.loadAvatar(letter, avatar, contactItem, ContactManagerKt.getContactManager(itemView.getContext()).getmMemoryCache());
    }

}
