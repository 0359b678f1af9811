/*
 * Shows a meme sticker bundled in the app's assets, picked by the message text.
 */
package kz.prilano.VTalk.activity.chat.view_holders;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.CustomMultiChoiceModeListener;

public class ChatMemeViewHolder extends ChatBaseViewHolder {

    private ImageView imageView3;

    public ChatMemeViewHolder(View view, CustomMultiChoiceModeListener multiChoiceModeListener) {
        super(view, multiChoiceModeListener);

        imageView3 = (ImageView) view.findViewById(R.id.imageView3);
    }

    public void bind(ChatItem item, ChatItem prevItem) {
        super.bind(item, prevItem);

        // With no reply, the bubble is made transparent so only the sticker shows. With a reply,
        // the colour set by the base bind stays.
        if (item.getReplyChatItem() == null)
            bubble.setBubbleColor(context.getResources().getColor(R.color.transparent));

        String path = "file:///android_asset/stickers/memes/" + item.getMessageText() + ".png";

        Glide.with(context)
                .load(Uri.parse(path))
                .placeholder(R.drawable.empty_picture)
                .into(imageView3);
    }

}
