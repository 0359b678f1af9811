/*
 * Shows a system message row whose only content is the message text, set through bindEmptyItem
 * rather than bind.
 */
package kz.prilano.VTalk.activity.chat.view_holders;

import android.view.View;
import android.widget.TextView;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.ChatItem;

public class ChatSystemViewHolder extends ChatBaseViewHolder {

    TextView text;

    public ChatSystemViewHolder(View itemView) {
        super(itemView, true);
        this.text = (TextView) itemView.findViewById(R.id.text);
    }

    public void bindEmptyItem(ChatItem item) {
        super.bindEmptyItem(item);
        text.setText(item.getMessageText());
    }

}
