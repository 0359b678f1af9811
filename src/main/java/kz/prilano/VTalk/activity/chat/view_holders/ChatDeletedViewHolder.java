/*
 * Shows a deleted message as italic placeholder text, with a spinner while a type 7 message is
 * still incomplete.
 */
package kz.prilano.VTalk.activity.chat.view_holders;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.R;

import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.CustomMultiChoiceModeListener;

public class ChatDeletedViewHolder extends ChatBaseViewHolder {
    public final String TAG = "ChatTextViewHolder";

    TextView textView2;
    ProgressBar progressBar;

    public ChatDeletedViewHolder(View itemView, CustomMultiChoiceModeListener multiChoiceModeListener) {
        super(itemView, multiChoiceModeListener);
        textView2 = (TextView) itemView.findViewById(kz.prilano.VTalk.R.id.textView2);
        // The progress bar id is resolved from the Google Play services R class, while the text
        // view id comes from the app's own R class.
        progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
    }

    @Override
    public void bind(ChatItem item, ChatItem itemPrev) {
        super.bind(item, itemPrev);

        textView2.setText(kz.prilano.VTalk.R.string.message_deleted);
        textView2.setTypeface(null, Typeface.ITALIC);

        // Only an incomplete message of type 7 shows the spinner; every other case hides it, so a
        // recycled row never keeps one from an earlier item.
        if (!item.isComplete() && item.getMessageType() == 7) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }
}
