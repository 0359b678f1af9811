/*
 * Supplies a RecyclerView with chat messages plus one extra footer row at the end. getItemViewType
 * reduces each ChatItem's numeric message type and status to an ordinal of the private
 * MessageTypes enum. onCreateViewHolder turns that ordinal back into an enum value to pick a
 * layout and holder, and onBindViewHolder recomputes the same value to choose how to bind. The
 * Context kept between onAttachedToRecyclerView and onDetachedFromRecyclerView is what
 * getItemViewType uses for big-smile lookup and file names. The caller owns and mutates the item
 * list, then calls one of the item* methods so the notified positions match the new contents.
 */
package kz.prilano.VTalk.activity.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.List;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.chat.view_holders.ChatAudioVH;
import kz.prilano.VTalk.activity.chat.view_holders.ChatBaseViewHolder;
import kz.prilano.VTalk.activity.chat.view_holders.ChatBigSmileViewHolder;
import kz.prilano.VTalk.activity.chat.view_holders.ChatContactViewHolder;
import kz.prilano.VTalk.activity.chat.view_holders.ChatDeletedViewHolder;
import kz.prilano.VTalk.activity.chat.view_holders.ChatFileViewHolder;
import kz.prilano.VTalk.activity.chat.view_holders.ChatFooterViewHolder;
import kz.prilano.VTalk.activity.chat.view_holders.ChatGeoposViewHolder;
import kz.prilano.VTalk.activity.chat.view_holders.ChatMemeViewHolder;
import kz.prilano.VTalk.activity.chat.view_holders.ChatModifiedTextViewHolder;
import kz.prilano.VTalk.activity.chat.view_holders.ChatPicViewHolder;
import kz.prilano.VTalk.activity.chat.view_holders.ChatSystemViewHolder;
import kz.prilano.VTalk.activity.chat.view_holders.ChatTextViewHolder;
import kz.prilano.VTalk.activity.chat.view_holders.ChatVideoViewHolder;
import kz.prilano.VTalk.activity.chatmvp.audio.ChatAudioCallback;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.CustomMultiChoiceModeListener;
import kz.prilano.VTalk.repo.BigSmiles;
import kz.prilano.VTalk.utils.Utils;

public class ChatAdapter extends RecyclerView.Adapter<ChatBaseViewHolder> implements Constants {

    private String TAG = "ChatAdapter";
    /**
     * Held by reference as passed to setItems; later edits by the caller show up here only once a
     * notify method runs.
     */
    private List<kz.prilano.VTalk.core.ChatItem> items;
    private CustomMultiChoiceModeListener multiChoiceModeListener;
    private ChatAudioCallback chatAudioCallback;

    /**
     * Set when attached to a RecyclerView and reset to null on detach, so it is null outside that
     * window.
     */
    private Context context;

    /**
     * The multi-choice listener goes to every holder except footer and system ones; the audio
     * callback goes only to ChatAudioVH.
     */
    public ChatAdapter(CustomMultiChoiceModeListener multiChoiceModeListener, ChatAudioCallback chatAudioCallback) {
        this.multiChoiceModeListener = multiChoiceModeListener;
        this.chatAudioCallback = chatAudioCallback;
    }

    /**
     * Redraws everything; passing null makes getItemCount return 0, so not even the footer is
     * shown.
     */
    public void setItems(List<kz.prilano.VTalk.core.ChatItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public ChatBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is always an ordinal produced by getItemViewType, so indexing values() maps it
        // back to the same constant.
        MessageTypes messageType = MessageTypes.values()[viewType];
        ChatBaseViewHolder ret = null;
        switch (messageType) {
            // Audio in the ask, rejected or in-progress state shares the file layout, e.g. audio
            // status 3 gives AUDIO_IN_PROGRESS and a ChatFileViewHolder; only confirmed, read or
            // sent audio gets the playable ChatAudioVH below.
            case FILE_ASK:
            case FILE_REJECTED:
            case FILE_IN_PROGRESS:
            case FILE_CONFIRMED:
            case FILE_READ:
            case FILE_SENDED:
            case AUDIO_ASK:
            case AUDIO_REJECTED:
            case AUDIO_IN_PROGRESS:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_item_file, parent, false);
                ret = new ChatFileViewHolder(view, multiChoiceModeListener);
                break;
            case AUDIO_CONFIRMED:
            case AUDIO_READ:
            case AUDIO_SENDED:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_item_audio, parent, false);
                ret = new ChatAudioVH(view, multiChoiceModeListener, chatAudioCallback);
                break;
            case TEXT_MEME:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_item_meme, parent, false);
                ret = new ChatMemeViewHolder(view, multiChoiceModeListener);
                break;
            case TEXT_CONTACT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_item_contact, parent, false);
                ret = new ChatContactViewHolder(view, multiChoiceModeListener);
                break;
            case GEOPOS:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_item_geopos, parent, false);
                ret = new ChatGeoposViewHolder(view, multiChoiceModeListener);
                break;
            case PIC_ASK:
            case PIC_REJECTED:
            case PIC_IN_PROGRESS:
            case PIC_CONFIRMED:
            case PIC_READ:
            case PIC_SENDED:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_item_pic, parent, false);
                ret = new ChatPicViewHolder(view, multiChoiceModeListener);
                break;
            case VIDEO_ASK:
            case VIDEO_REJECTED:
            case VIDEO_IN_PROGRESS:
            case VIDEO_CONFIRMED:
            case VIDEO_READ:
            case VIDEO_SENDED:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_item_video, parent, false);
                ret = new ChatVideoViewHolder(view, multiChoiceModeListener);
                break;
            case TEXT_BIG_SMILE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_item_bigsmile, parent, false);
                ret = new ChatBigSmileViewHolder(view, multiChoiceModeListener);
                break;
            // Footer and system holders get no multi-choice listener, unlike every other row type.
            case FOOTER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_item_footer, parent, false);
                ret = new ChatFooterViewHolder(view);
                break;
            case SYSTEM:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_item_system, parent, false);
                ret = new ChatSystemViewHolder(view);
                break;
            // Deleted messages reuse the plain chat_item layout but with their own holder.
            case DELETED:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_item, parent, false);
                ret = new ChatDeletedViewHolder(view, multiChoiceModeListener);
                break;
            case MODIFIED:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_item_modified, parent, false);
                ret = new ChatModifiedTextViewHolder(view, multiChoiceModeListener);
                break;
            // Of the enum constants, only TEXT reaches this branch, since every other one is
            // listed above.
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_item, parent, false);
                ret = new ChatTextViewHolder(view, multiChoiceModeListener);
                break;
        }
        return ret;
    }

    @Override
    public void onBindViewHolder(ChatBaseViewHolder holder, int position) {
        // The type is recomputed from the position instead of read from the holder, so binding
        // follows the same mapping as creation.
        MessageTypes messageType = MessageTypes.values()[getItemViewType(position)];

        switch (messageType) {
            // The footer position equals items.size(), so it must not reach items.get and binds
            // with no item.
            case FOOTER:
                holder.bindEmpty();
                break;
            case SYSTEM:
                holder.bindEmptyItem(items.get(position));
                break;
            default:
                // Position 0 has no earlier message, so the holder receives null as the previous
                // item.
                ChatItem prevItem = null;
                if (position > 0) prevItem = items.get(position - 1);
                holder.bind(items.get(position), prevItem);
                break;
        }
    }

    /**
     * Only the ordinal travels through RecyclerView as the view type, so each constant is one
     * holder/layout choice.
     */
    private enum MessageTypes {
        TEXT,
        TEXT_MEME,
        TEXT_CONTACT,
        TEXT_BIG_SMILE,
        FILE_ASK,
        FILE_REJECTED,
        FILE_IN_PROGRESS,
        FILE_CONFIRMED,
        FILE_READ,
        FILE_SENDED,
        PIC_ASK,
        PIC_REJECTED,
        PIC_IN_PROGRESS,
        PIC_CONFIRMED,
        PIC_READ,
        PIC_SENDED,
        AUDIO_ASK,
        AUDIO_REJECTED,
        AUDIO_IN_PROGRESS,
        AUDIO_CONFIRMED,
        AUDIO_READ,
        AUDIO_SENDED,
        VIDEO_ASK,
        VIDEO_REJECTED,
        VIDEO_IN_PROGRESS,
        VIDEO_CONFIRMED,
        VIDEO_READ,
        VIDEO_SENDED,
        GEOPOS,
        FOOTER,
        SYSTEM,
        MODIFIED,
        DELETED
    }

    @Override
    public int getItemViewType(int position) {
        // Stays TEXT for any message type or status the switches below do not match, e.g. type 9
        // or a picture with status 0 both render as plain text.
        MessageTypes messageType = MessageTypes.TEXT;
        // The last position is always the footer added by getItemCount.
        if (position == getItemCount() - 1) {
            return MessageTypes.FOOTER.ordinal();
        } else {
            ChatItem item = items.get(position);
            // Maps message types 1 text, 2 file, 3 picture, 4 audio, 5 video, 6 contact, 7 meme, 8
            // geoposition, 11 system, 12 deleted and 13 modified.
            switch (item.getMessageType()) {
                case 1:
                    messageType = MessageTypes.TEXT;
                    String text = item.getMessageText();
                    String name = null;
                    // A single emoji (one or two chars) is shown as a big smile if such an image exists
                    if (text != null && (text.length() == 1 || text.length() == 2)) {
                        // Takes the first code point in hex, combining a surrogate pair into one
                        // value; for "A" this gives "41" and the lookup below checks for
                        // "emoji_41.png".
                        name = Integer.toHexString(Character.codePointAt(text.toCharArray(), 0));
                        // Upgrades to a big smile only when that exact file name is in the
                        // BigSmiles list; otherwise the message stays TEXT.
                        if (BigSmiles.Companion.getInstance(context).getItems().contains("emoji_" + name + ".png"))
                            messageType = MessageTypes.TEXT_BIG_SMILE;
                    }
                    break;
                case 2:
                    // Resolved up front because three of the status branches below check its MIME
                    // type.
                    String fn = Utils.getFileName(context, item);
                    // Statuses 1 to 6 pick the matching state and 7 maps the same as 1; any other
                    // status leaves TEXT.
                    switch (item.getMessageStatus()) {
                        case 1:
                            messageType = MessageTypes.FILE_ASK;
                            break;
                        case 2:
                            messageType = MessageTypes.FILE_REJECTED;
                            break;
                        case 3:
                            messageType = MessageTypes.FILE_IN_PROGRESS;
                            break;
                        case 4:
                            messageType = MessageTypes.FILE_CONFIRMED;
                            // In the confirmed, sent and read states a file whose MIME type
                            // contains "image" is shown as a picture, e.g. "image/png" turns
                            // FILE_CONFIRMED into PIC_CONFIRMED; a null MIME type keeps the file
                            // view.
                            String mt = FileUtils.getMimeType(new File(fn));
                            if (mt != null) {
                                if (mt.contains("image")) {
                                    messageType = MessageTypes.PIC_CONFIRMED;
                                }
                            }
                            break;
                        case 5:
                            messageType = MessageTypes.FILE_SENDED;
                            mt = FileUtils.getMimeType(new File(fn));
                            if (mt != null) {
                                if (mt.contains("image")) {
                                    messageType = MessageTypes.PIC_SENDED;
                                }
                            }
                            break;
                        case 6:
                            messageType = MessageTypes.FILE_READ;
                            mt = FileUtils.getMimeType(new File(fn));
                            if (mt != null) {
                                if (mt.contains("image")) {
                                    messageType = MessageTypes.PIC_READ;
                                }
                            }
                            break;
                        case 7:
                            messageType = MessageTypes.FILE_ASK;
                            break;
                    }
                    break;
                case 3:
                    // Same status ladder as files, but with no MIME check since the type already
                    // says picture.
                    switch (item.getMessageStatus()) {
                        case 1:
                            messageType = MessageTypes.PIC_ASK;
                            break;
                        case 2:
                            messageType = MessageTypes.PIC_REJECTED;
                            break;
                        case 3:
                            messageType = MessageTypes.PIC_IN_PROGRESS;
                            break;
                        case 4:
                            messageType = MessageTypes.PIC_CONFIRMED;
                            break;
                        case 5:
                            messageType = MessageTypes.PIC_SENDED;
                            break;
                        case 6:
                            messageType = MessageTypes.PIC_READ;
                            break;
                        case 7:
                            messageType = MessageTypes.PIC_ASK;
                            break;
                    }
                    break;
                case 4:
                    // The chosen audio state also decides between the file layout and the audio
                    // player layout in onCreateViewHolder.
                    switch (item.getMessageStatus()) {
                        case 1:
                            messageType = MessageTypes.AUDIO_ASK;
                            break;
                        case 2:
                            messageType = MessageTypes.AUDIO_REJECTED;
                            break;
                        case 3:
                            messageType = MessageTypes.AUDIO_IN_PROGRESS;
                            break;
                        case 4:
                            messageType = MessageTypes.AUDIO_CONFIRMED;
                            break;
                        case 5:
                            messageType = MessageTypes.AUDIO_SENDED;
                            break;
                        case 6:
                            messageType = MessageTypes.AUDIO_READ;
                            break;
                        case 7:
                            messageType = MessageTypes.AUDIO_ASK;
                            break;
                    }
                    break;
                case 5:
                    switch (item.getMessageStatus()) {
                        case 1:
                            messageType = MessageTypes.VIDEO_ASK;
                            break;
                        case 2:
                            messageType = MessageTypes.VIDEO_REJECTED;
                            break;
                        case 3:
                            messageType = MessageTypes.VIDEO_IN_PROGRESS;
                            break;
                        case 4:
                            messageType = MessageTypes.VIDEO_CONFIRMED;
                            break;
                        case 5:
                            messageType = MessageTypes.VIDEO_SENDED;
                            break;
                        case 6:
                            messageType = MessageTypes.VIDEO_READ;
                            break;
                        case 7:
                            messageType = MessageTypes.VIDEO_ASK;
                            break;
                    }
                    break;
                case 6: {
                    messageType = MessageTypes.TEXT_CONTACT;
                }
                break;
                case 7: {
                    messageType = MessageTypes.TEXT_MEME;
                }
                break;
                case 8: {
                    messageType = MessageTypes.GEOPOS;
                }
                break;
                case 12: {
                    messageType = MessageTypes.DELETED;
                }
                break;
                case 13: {
                    messageType = MessageTypes.MODIFIED;
                }
                break;
                case 11: {
                    messageType = MessageTypes.SYSTEM;
                }
                break;
            }
            return messageType.ordinal();
        }
    }

    @Override
    public int getItemCount() {
        // The +1 is the footer row; it exists only while a list is set.
        return items == null ? 0 : items.size() + 1;   //+ footer view
    }


    /**
     * Forwards attach and detach so each holder can react to entering or leaving the screen.
     */
    @Override
    public void onViewAttachedToWindow(ChatBaseViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.onAttached();
    }

    @Override
    public void onViewDetachedFromWindow(ChatBaseViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.onDetached();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Captured here because getItemViewType needs a Context before any holder exists.
        context = recyclerView.getContext();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        context = null;
    }

    /**
     * Call after appending one item; the new message sits just before the footer, e.g. 5 items
     * give a count of 6 and an insert at position 4.
     */
    public void itemAdd() {
        if (items != null) {
              super.notifyItemInserted(getItemCount() - 1 - 1);  //+1 is Footer View
        }
    }

    /**
     * The position comes from indexOf, which relies on ChatItem equality with the element in the
     * list.
     */
    public void itemUpdate(ChatItem item) {
        if (items != null) {
            int pos = items.indexOf(item);
            super.notifyItemChanged(pos);
        }
    }

    public void itemHighlight(int position) {
        if (items.get(position) != null) {
        }
    }

    /**
     * indexOf runs against the current list, so the item must still be in items when this is
     * called.
     */
    public void itemDelete(ChatItem item) {
        if (items != null) {
            int pos = items.indexOf(item);
                super.notifyItemRemoved(pos);
        }
    }

    /**
     * Call after prepending size items; positions 0 to size-1 are announced as new.
     */
    public void itemAddArrayAtBegin(int size) {
        super.notifyItemRangeInserted(0, size);
    }

    public void itemAddArray(int size) {
        // Call after appending size items; with 10 items (count 11) and size 3 the range starts at
        // 11-1-3 = 7, covering positions 7 to 9 just above the footer.
        super.notifyItemRangeInserted(getItemCount() - 1 - size, size);
    }
}
