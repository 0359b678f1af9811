/*
 * Shows a chat video message by reusing the picture holder's binding and then adding a play icon
 * over it. The icon is shown only when the message status is 4, 5 or 6.
 */
package kz.prilano.VTalk.activity.chat.view_holders;

import android.view.View;
import android.widget.ImageView;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.CustomMultiChoiceModeListener;

public class ChatVideoViewHolder extends ChatPicViewHolder implements Constants
{
    private ImageView imageViewPlay;

    public ChatVideoViewHolder(View viewItem, CustomMultiChoiceModeListener mMultiChoiceListener)
    {
        super(viewItem, mMultiChoiceListener);

        imageViewPlay = viewItem.findViewById(R.id.imageViewPlay);
    }

    @Override
    public void bind(final ChatItem chatItem, ChatItem nextItem)
    {
        super.bind(chatItem, nextItem);

        // Hide the icon first. A recycled holder that showed the icon for an earlier item must not
        // keep it for an item whose status is outside 4–6.
        imageViewPlay.setVisibility(View.GONE);

        // Outgoing messages (sender id equals the connected user's id) and incoming ones use the
        // same status set. For example, status 5 shows the icon from either sender, and status 3
        // leaves it hidden.
        if(chatItem.getContactFromId() == contactManager.getConnectionUserId())
        {
            switch (chatItem.getMessageStatus())
            {
                case 4:
                case 5:
                case 6:
                    imageViewPlay.setVisibility(View.VISIBLE);
                    break;
            }

        }else
        {
            switch (chatItem.getMessageStatus()) {
                case 4:
                case 5:
                case 6:
                    imageViewPlay.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
