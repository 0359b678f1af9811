/*
 * Binds the ContactItem rows of the inherited items list to conversation_item views. Each holder
 * gets the shared click listener when it is created, and at binding it gets the item with its
 * position and the list size.
 */
package kz.prilano.VTalk.activity.main.conversation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.ContactItem;
import kz.prilano.VTalk.core.RecyclerViewAdapter;

/**
 * Conversation, group and broadcast lists. Clicks and the row menu go to the listener through
 * ContactConversationViewHolder.
 */
public class ConversationAdapter extends RecyclerViewAdapter<ContactConversationViewHolder, ContactItem> {

    public ConversationAdapter(OnAdapterClickListener<ContactItem> onAdapterClickListener) {
        super(onAdapterClickListener);
    }

    @Override
    public ContactConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_item, parent, false);
        return new ContactConversationViewHolder(view, onAdapterClickListener);
    }

    @Override
    public void onBindViewHolder(ContactConversationViewHolder holder, int position) {
        holder.bind(items.get(position), position, items.size());
    }
}
