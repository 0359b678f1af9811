/*
 * A list footer row that has no views of its own and only supports bindEmpty.
 */
package kz.prilano.VTalk.activity.chat.view_holders;

import android.view.View;

public class ChatFooterViewHolder extends ChatBaseViewHolder {
    public ChatFooterViewHolder(View itemView) {
        super(itemView, true);
    }

    @Override
    public void bindEmpty() {
        super.bindEmpty();
    }
}
