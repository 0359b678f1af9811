/*
 * Base for input panel fragments that hands outgoing chat items to whichever SendCallback hosts
 * them.
 */
package kz.prilano.VTalk.activity.chat.input_panel;

import android.content.Context;

import kz.prilano.VTalk.base.BaseFragment;
import kz.prilano.VTalk.core.ChatItem;

public class InputBaseFragment extends BaseFragment {
    private SendCallback sendCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Search order is the activity, then the parent fragment, then its parent; the first match
        // wins, and if none matches sendCallback stays null.
        if(context instanceof SendCallback) {
            sendCallback = (SendCallback) context;

        } else if(getParentFragment() != null && getParentFragment() instanceof SendCallback) {
            sendCallback = (SendCallback) getParentFragment();

        } else if(getParentFragment() != null && getParentFragment().getParentFragment() != null
                && getParentFragment().getParentFragment() instanceof SendCallback) {
            sendCallback = (SendCallback) getParentFragment().getParentFragment();
        }
    }

    protected void send(ChatItem chatItem) {
        // With no callback found, the item is silently dropped.
        if(sendCallback != null) {
            sendCallback.send(chatItem);
        }
    }
}
