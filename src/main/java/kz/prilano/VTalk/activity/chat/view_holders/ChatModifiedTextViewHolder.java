/*
 * Shows a text message with clickable links and a progress spinner. bind sets the spinner first.
 * Then LinkUtils.autoLink renders the text and reports link taps, plain taps and long taps back
 * here, and each one first goes through the base class's click or longClick.
 */
package kz.prilano.VTalk.activity.chat.view_holders;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.R;

import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.CustomMultiChoiceModeListener;
import kz.prilano.VTalk.core.LinkUtils;

public class ChatModifiedTextViewHolder extends ChatBaseViewHolder {

    public final String TAG = "ChatTextViewHolder";

    TextView textView2;
    ProgressBar progressBar;

    public ChatModifiedTextViewHolder(View view, CustomMultiChoiceModeListener multiChoiceModeListener) {
        super(view, multiChoiceModeListener);

        textView2 = (TextView) view.findViewById(R.id.textView2);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
    }

    public void bind(ChatItem item, ChatItem prevItem) {
        super.bind(item, prevItem);
        // The spinner shows only for a type 7 message that is not yet complete. A completed type 7
        // message, or any other type, hides it. Both branches are needed because rows are
        // recycled.
        if (item.isComplete() || !(item.getMessageType() == 7)) {
            progressBar.setVisibility(View.GONE);
        }else {
            progressBar.setVisibility(View.VISIBLE);
        }

        LinkUtils.autoLink(textView2, item.getMessageText(), new LinkUtils.OnClickListener() {
            @Override
            public boolean onLinkClicked(String url) {

                // A qualified super call reaches the base click from inside the anonymous
                // listener. The link is opened only when that call returns false, and returning
                // false here leaves the tap unhandled.
                boolean result = ChatModifiedTextViewHolder.super.click();
                if (!result) {
                    // This is similar to how Android themselves handle URLSpan's such as enabled via Linkify
                    Uri webpage = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    // Tells the receiving app which package launched the link, as Android's
                    // URLSpan does.
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // If no app can open the URL, the failure is only logged and the tap still
                        // counts as handled.
                        Log.w("URLSpan", "Activity was not found for intent, " + intent.toString());
                    }
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onClicked(View view) {
                boolean result = ChatModifiedTextViewHolder.super.click();
                if (!result) {

                } else {
                    return;
                }
            }
        }, (view -> ChatModifiedTextViewHolder.super.longClick()));

    }

}
