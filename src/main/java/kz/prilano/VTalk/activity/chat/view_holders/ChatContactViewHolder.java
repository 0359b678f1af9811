/*
 * Shows a shared contact card, parsed from the message text into a name line and a phone line, and
 * passes a tap on it to the host.
 */
package kz.prilano.VTalk.activity.chat.view_holders;

import android.content.res.TypedArray;
import android.view.View;
import android.widget.TextView;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.ChatContactItem;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.CustomMultiChoiceModeListener;
import kz.prilano.VTalk.utils.Utils;

public class ChatContactViewHolder extends ChatBaseViewHolder {
    private TextView textView2;

    public ChatContactViewHolder(View itemView, CustomMultiChoiceModeListener multiChoiceModeListener) {
        super(itemView, multiChoiceModeListener);
        textView2 = (TextView) itemView.findViewById(R.id.textView2);

        // Only in the APP_RUTA build is the indicator background taken from the theme's
        // circle_accent_theme attribute; the TypedArray is recycled after its single read.
        if (Utils.getBuildType() == Constants.APP_RUTA) {
            TypedArray typedArray = itemView.getContext().obtainStyledAttributes(new int[]{R.attr.circle_accent_theme});
            itemView.findViewById(R.id.indicatorBack).setBackgroundDrawable(typedArray.getDrawable(0));
            typedArray.recycle();
        }
    }

    @Override
    public void bind(ChatItem item, ChatItem itemPrev) {
        super.bind(item, itemPrev);

        ChatContactItem chatContactItem = new ChatContactItem(item.getMessageText());
        textView2.setText(chatContactItem.getName() + "\n" + chatContactItem.getPhone());
    }

    /**
     * Outside action mode the tap is passed to the host as an item click and returns true; in
     * action mode the base toggles selection and this returns false.
     */
    @Override
    public boolean click() {
        if (!super.click()) {
            chatItemClick.onChatItemClick(item);

            return true;
        }

        return false;
    }
}
