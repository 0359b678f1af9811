/*
 * Shows a file message: its file name, its size in megabytes, and an action button that appears
 * only when the message status is 4, 5 or 6.
 */
package kz.prilano.VTalk.activity.chat.view_holders;

import android.view.View;
import android.widget.TextView;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.CustomMultiChoiceModeListener;
import kz.prilano.VTalk.utils.Utils;

public class ChatFileViewHolder extends ChatBaseFileViewHolder {
    private TextView textView2;
    private View button3;

    public ChatFileViewHolder(View itemView, CustomMultiChoiceModeListener multiChoiceModeListener) {
        super(itemView, multiChoiceModeListener);

        button3 = itemView.findViewById(R.id.button3);
        textView2 = (TextView) itemView.findViewById(R.id.textView2);
    }

    @Override
    public void bind(ChatItem item, ChatItem itemPrev) {
        super.bind(item, itemPrev);

        String fileName = Utils.getFileName(item.getMessageText());
        // Bytes to megabytes by dividing by 1024 twice: 1572864 bytes gives 1.5, shown as 1.50
        // followed by the mb string. String.format uses the default locale, so the decimal
        // separator may be a comma.
        double sizeMB = ((item.getMessageSize() / 1024.0) / 1024.0);

        textView2.setText(fileName);
        textViewSize.setText(String.format("%.2f", sizeMB) + context.getString(R.string.mb));

        // Hidden first so a recycled row does not keep the button; statuses outside 4 to 6 leave
        // it hidden for both own and incoming files.
        button3.setVisibility(View.GONE);

        if (item.getContactFromId() == contactManager.getConnectionUserId()) {
            switch (item.getMessageStatus()) {
                case 4:
                case 5:
                case 6:
                    button3.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            switch (item.getMessageStatus()) {
                case 4:
                case 5:
                case 6:
                    button3.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
