/*
 * Shows a message whose text is a single emoji as a large sticker image, without a bubble
 * background.
 */
package kz.prilano.VTalk.activity.chat.view_holders;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.CustomMultiChoiceModeListener;

public class ChatBigSmileViewHolder extends ChatBaseViewHolder {
    ImageView imageView3;

    public ChatBigSmileViewHolder(View itemView, CustomMultiChoiceModeListener multiChoiceModeListener) {
        super(itemView, multiChoiceModeListener);
        imageView3 = (ImageView) itemView.findViewById(R.id.imageView3);
    }

    @Override
    public void bind(ChatItem item, ChatItem itemPrev) {
        super.bind(item, itemPrev);

        // The bubble keeps its colour when a reply preview is shown, since that preview needs a
        // background.
        if (item.getReplyChatItem() == null) {
            bubble.setBubbleColor(context.getResources().getColor((R.color.transparent)));
        }

        // The first code point of the text, in lowercase hex, names the asset: text starting with
        // U+1F600 gives emoji_1f600.png. The text must be non-empty, since codePointAt on an empty
        // array throws.
        String text = item.getMessageText();
        int codePointAt = Character.codePointAt(text.toCharArray(), 0);
        String smile = Integer.toHexString(codePointAt);

        String asset = "file:///android_asset/stickers/smiles/emoji_" + smile + ".png";

        Glide
                .with(context)
                .load(Uri.parse(asset))
                .placeholder(R.drawable.empty_picture)
                .into(imageView3);
    }
}
