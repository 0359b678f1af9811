/*
 * Groups small package-private callback interfaces, each with one to four methods, through which
 * chat code reports adapter changes, user status text, recording help, toasts, loaded items, menu
 * state, keyboard visibility, scrolling and text to edit. The class is marked deprecated and holds
 * no state or behaviour of its own.
 */
package kz.prilano.VTalk.activity.chat;

import android.view.Menu;

import java.util.ArrayList;

import kz.prilano.VTalk.activity.chat.model.ListPosScroll;
import kz.prilano.VTalk.core.ChatItem;

@Deprecated
public class ChatCallback {
    interface NotifyAdapter {
        void add(boolean realTimeMessage);
        void delete(ChatItem item);
        void deleteAll();
        void update(ChatItem item);
    }
    interface UserStatusReceive {
        void setUserStatus(String text);
    }
    interface AudioRecord {
        void showRecordHelp(String text);
        void setRecordView(boolean finish);
    }
    interface ToastCallback {
        void showToast(String text);
    }
    interface AdapterItems {
        void set(ArrayList<ChatItem> items);
    }
    interface OnScrollItemsAdd {
        void add(int length);
    }
    interface FinishCallback {
        void finish();
    }
    /**
     * The crypt methods take the Menu to act on, while the silent label only needs its text.
     */
    interface OptionsMenuVisibility {
        void setCryptEnabled(Menu menu, boolean setCrypt);
        void hideCrypt(Menu menu);
        void setSilentLabel(String text);
    }
    interface ActionModeFinish {
        void finish();
    }
    interface KeyboardShowCallback {
        void showKeyboard(boolean show);
    }
    interface ScrollCallback {
        void scrollListToPos(ListPosScroll listPosScroll);
        void scrollListToBottom();
    }
    interface ModifyCallback {
        void setText(ChatItem item);
    }
}
