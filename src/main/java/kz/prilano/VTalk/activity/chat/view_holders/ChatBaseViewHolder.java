/*
 * Binds one chat message into a reused RecyclerView row and routes taps on it either to selection
 * mode or to the hosting screen. The constructor looks up the shared views and wires the row and
 * group-avatar clicks through clickInternal, which toggles selection while an action mode is
 * active and otherwise lets the host's ChatItemClick callback run. bind must run before any click,
 * since the handlers read the item it stores. bind sets the day header, bubble side, colour,
 * triangle, margins, delivery icon, group sender label and reply preview from the current and
 * previous items. Subclasses call super.bind first and then fill their own views.
 */
package kz.prilano.VTalk.activity.chat.view_holders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.ChatItemClick;
import kz.prilano.VTalk.core.ContactItem;
import kz.prilano.VTalk.core.CustomMultiChoiceModeListener;
import kz.prilano.VTalk.core.CustomView.BubbleLayout;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.CurrentState;
import kz.prilano.VTalk.service.XMPPService;
import kz.prilano.VTalk.utils.Utils;

public class ChatBaseViewHolder extends RecyclerView.ViewHolder implements Constants {
    private final String TAG = getClass().getSimpleName();
    private View view;

    private TextView textViewDate;
    private View chatDate;
    private TextView textView1;
    private LinearLayout messageLay;
    private ImageView imageViewBitmap;
    private TextView textGroupUser;
    private TextView letter;
    private ImageView groupAvatar;

    protected BubbleLayout bubble;
    private View groupLay;

    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Formatted with the default locale; bind compares these strings, not raw timestamps, to tell
     * whether two messages fall on the same day.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EE, dd MMM");

    protected Context context;
    protected ContactManager contactManager;
    protected CurrentState currentState;

    private CustomMultiChoiceModeListener multiChoiceModeListener;
    protected ChatItem item;

    protected ChatItemClick chatItemClick;

    public ChatBaseViewHolder(View itemView, CustomMultiChoiceModeListener multiChoiceModeListener) {
        super(itemView);
        this.view = itemView;

        this.multiChoiceModeListener = multiChoiceModeListener;

        context = itemView.getContext();
        // The hosting Context must implement ChatItemClick, or this cast throws
        // ClassCastException.
        chatItemClick = (ChatItemClick) context;
        currentState = CurrentState.Companion.getInstance(context);
        contactManager = currentState.getContactManager();
        textViewDate = (TextView) itemView.findViewById(R.id.textViewDate);
        chatDate = itemView.findViewById(R.id.chat_date);
        textView1 = (TextView) itemView.findViewById(R.id.textView1);
        bubble = (BubbleLayout) itemView.findViewById(R.id.chat_lay);
        messageLay = (LinearLayout) itemView.findViewById(R.id.messageLay);
        imageViewBitmap = (ImageView) itemView.findViewById(R.id.imageView2);
        textGroupUser = (TextView) itemView.findViewById(R.id.groupUser);

        groupLay = itemView.findViewById(R.id.groupLay);
        letter = (TextView) itemView.findViewById(R.id.letter);
        groupAvatar = (ImageView) itemView.findViewById(R.id.groupAvatar);

        replyLayout = itemView.findViewById(R.id.reply_layout);
        replyIcon = (ImageView) itemView.findViewById(R.id.reply_icon);
        replyAuthor = (TextView) itemView.findViewById(R.id.reply_author);
        replyMessage = (TextView) itemView.findViewById(R.id.reply_message);

        // A long press always enters or extends selection; a plain tap only toggles selection
        // while action mode is on, and subclasses may override click to do more.
        itemView.setOnLongClickListener(v -> longClick()
        );

        itemView.setOnClickListener(v -> click()
        );

        groupLay.setOnLongClickListener(v -> longClick());
        // In action mode an avatar tap toggles selection; otherwise the host is asked to handle a
        // tap on the group sender's avatar.
        groupLay.setOnClickListener(v -> {
                    if (!clickInternal()) {
                        chatItemClick.onGroupAvatarClick(item);
                    }
                }
        );
    }

    /**
     * Looks up no views, registers no listeners and loads no shared state, so holders built this
     * way can only be given bindEmpty, since bind and the click handlers read those fields.
     */
    public ChatBaseViewHolder(View itemView, boolean isCustom) {
        super(itemView);
    }

    /**
     * Starts action mode if it is not running, flips this item's selection, asks the adapter to
     * redraw it and refreshes the mode; returning true consumes the long press so no click follows
     * it.
     */
    public boolean longClick() {
        if (!multiChoiceModeListener.isActionMode()) {
            multiChoiceModeListener.startActionMode();
        }
        item.setSelected(!item.isSelected());
        multiChoiceModeListener.notifyAdapterUpdate(item);
        multiChoiceModeListener.invalidate();
        multiChoiceModeListener.finishActionMode();

        return true;
    }

    public boolean click() {
        return clickInternal();
    }

    /**
     * Returns true when the tap was used to toggle selection, so callers run their normal action
     * only when this returns false.
     */
    private boolean clickInternal() {
        if (multiChoiceModeListener.isActionMode()) {
            item.setSelected(!(item.isSelected()));
            multiChoiceModeListener.notifyAdapterUpdate(item);
            multiChoiceModeListener.invalidate();
            multiChoiceModeListener.finishActionMode();

            return true;
        }

        return false;
    }

    public void bindEmpty() {
    }

    /**
     * Stores the item without touching any view, so the click handlers still have an item to act
     * on.
     */
    public void bindEmptyItem(ChatItem item) {
        this.item = item;
    }

    /**
     * Only for messages from another user: status 4 is moved to 6 in the local store and on the
     * item, and a read status is sent for its packet id; own messages and other statuses are left
     * unchanged.
     */
    protected void baseFileClick() {
        if (item.getContactFromId() != contactManager.getConnectionUserId()) {
            if (item.getMessageStatus() == 4) {
                currentState.getDataHelper().setMessageStatus(item.getPacketId(), item.getContactFromId(), 6);
                item.setMessageStatus(6);
                XMPPService.sendReadStatus(context, contactManager.getUser(item.getContactFromId()), item.getPacketId());
            }
        }
    }

    View replyLayout;
    ImageView replyIcon;
    TextView replyAuthor;
    public TextView replyMessage;

    public void bind(ChatItem item, ChatItem itemPrev) {
        this.item = item;

        Date messageDate = new Date(item.getMessageDate());
        String messageDateCurrent = dateFormat.format(messageDate);
        textViewDate.setText(messageDateCurrent);

        // The header is hidden only when the previous message formats to the same day string; the
        // first item in the list always shows one.
        if (itemPrev != null) {
            Date messageDatePrev = new Date(itemPrev.getMessageDate());
            String messageDatePrevPrev = dateFormat.format(messageDatePrev);

            if (messageDatePrevPrev.equals(messageDateCurrent)) {
                chatDate.setVisibility(View.GONE);
            } else {
                // When a header is shown for the current day, it reads the today string instead of
                // the date.
                Date datePrev = new Date();
                String datePrev1 = dateFormat.format(datePrev);
                if (messageDateCurrent.equals(datePrev1)) {
                    textViewDate.setText(context.getString(R.string.today));
                }

                chatDate.setVisibility(View.VISIBLE);
            }
        } else {
            Date datePrev = new Date();
            String datePrev1 = dateFormat.format(datePrev);
            if (messageDateCurrent.equals(datePrev1)) {
                textViewDate.setText(context.getString(R.string.today));
            }

            chatDate.setVisibility(View.VISIBLE);
        }

        // A message counts as group traffic if either end is a group contact; senders are then
        // compared by group user id instead of by sender id.
        boolean isGroupMessage = contactManager.isGroup(item.getContactFromId()) || contactManager.isGroup(item.getContactToId());
        int rightMargin = (int) (context.getResources().getDimension(R.dimen.chat_margin));
        int topMargin = 0;

        // triangle position: 1 = right (own message), 0 = left
        if (item.getContactFromId() == contactManager.getConnectionUserId()) {
            // Own messages get the right-hand tail and the fixed right colour; incoming ones get
            // the left tail and a colour chosen through the current theme.
            bubble.setTrianglePosition(1);
            bubble.setBubbleColor(context.getResources().getColor((R.color.bubble_right)));
        } else {
            bubble.setTrianglePosition(0);
            bubble.setBubbleColor(Utils.getThemedColor(context, currentState.getTheme(), R.color.bubble_left));
        }

        boolean isTriangleVisible = true;
        // True when the header is hidden and the previous message has the same sender; used
        // further down to hide the group sender name on follow-up messages.
        boolean isTrianglePrev = chatDate.getVisibility() != View.VISIBLE && itemPrev != null &&
                (isGroupMessage ? itemPrev.getGroupUserId() : itemPrev.getContactFromId()) ==
                        (isGroupMessage ? item.getGroupUserId() : item.getContactFromId());

        // Worked case: three messages from one sender on one day show the tail only on the first;
        // the second and third lose it and sit chat_margin_top2 below, while a change of sender
        // uses chat_margin_top10. Right after a header the margin is 0 and the tail shows.
        if (chatDate.getVisibility() != View.VISIBLE && itemPrev != null) {
            boolean isSameSender = (isGroupMessage ? itemPrev.getGroupUserId() : itemPrev.getContactFromId())
                    == (isGroupMessage ? item.getGroupUserId() : item.getContactFromId());

            if (!isSameSender) {
                topMargin = (int) (context.getResources().getDimension(R.dimen.chat_margin_top10));
            } else {
                isTriangleVisible = false;
                topMargin = (int) (context.getResources().getDimension(R.dimen.chat_margin_top2));
            }
        }

        bubble.setTriangleVisible(isTriangleVisible);

        // Incoming messages hug the left with a right gap and no status icon; own messages hug the
        // right, with chat_margin_group as the left gap in group chats and chat_margin in direct
        // ones.
        if (item.getContactFromId() != contactManager.getConnectionUserId()) {
            textView1.setGravity(Gravity.LEFT);

            // Every margin and the gravity are rewritten on each bind because the same row may be
            // reused for an incoming or an outgoing message.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) messageLay.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            layoutParams.rightMargin = rightMargin;
            layoutParams.topMargin = topMargin;

            layoutParams.leftMargin = 0;
            messageLay.setLayoutParams(layoutParams);

            imageViewBitmap.setVisibility(View.GONE);
        } else {
            textView1.setGravity(Gravity.RIGHT);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) messageLay.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.rightMargin = 0;
            layoutParams.topMargin = topMargin;

            layoutParams.leftMargin = isGroupMessage ? (int) context.getResources().getDimension(R.dimen.chat_margin_group) : rightMargin;
            messageLay.setLayoutParams(layoutParams);

            imageViewBitmap.setVisibility(View.VISIBLE);
            // Statuses 2 and 3 share the progress icon; 4, 5 and 6 each have their own tick
            // drawable.
            switch (item.getMessageStatus()) {
                case 2:
                    imageViewBitmap.setImageDrawable(context.getResources().getDrawable(R.drawable.in_progress));
                    break;
                case 3:
                    imageViewBitmap.setImageDrawable(context.getResources().getDrawable(R.drawable.in_progress));
                    break;
                case 4:
                    imageViewBitmap.setImageDrawable(context.getResources().getDrawable(R.drawable.gal_4));
                    break;
                case 5:
                    imageViewBitmap.setImageDrawable(context.getResources().getDrawable(R.drawable.gal_3));
                    break;
                case 6:
                    imageViewBitmap.setImageDrawable(context.getResources().getDrawable(R.drawable.gal_2));
                    break;
            }
        }

        textView1.setText(timeFormat.format(messageDate));

        String groupUser;

        ContactItem contactItem = null;
        // A nonzero group user id is looked up in the contacts, giving null if unknown; otherwise
        // the name carried on the message is used.
        if (item.getGroupUserId() != 0) {
            contactItem = contactManager.getContactItem(item.getGroupUserId());
            groupUser = contactItem != null ? contactItem.getName() : null;
        } else {
            groupUser = item.getGroupUserName();
        }

        // Name and avatar appear only on the first of consecutive group messages from one sender;
        // later ones keep the avatar slot INVISIBLE so bubbles stay aligned, and non-group rows
        // drop it with GONE.
        if (isGroupMessage && groupUser != null && !isTrianglePrev) {
            textGroupUser.setText(groupUser);
            textGroupUser.setVisibility(View.VISIBLE);
            textGroupUser.setTextColor(Utils.getColor(groupUser));
            groupLay.setVisibility(View.VISIBLE);

            // Without a group user contact, the avatar falls back to the contact of the message's
            // sender.
            if (contactItem == null) {
                contactItem = contactManager.getContactItem(item.getContactFromId());
            }

            Utils.loadAvatar(
                    letter,
                    groupAvatar,
                    contactItem,
                    contactManager.getmMemoryCache()
            );
        } else {
            textGroupUser.setVisibility(View.GONE);
            groupLay.setVisibility((isGroupMessage && groupUser != null) ? View.INVISIBLE : View.GONE);
        }

        view.setSelected((item.isSelected()));

        // Reset first because a recycled row may still show the previous item's reply preview.
        replyLayout.setVisibility(View.GONE);
        replyIcon.setVisibility(View.GONE);

        if (item.getReplyChatItem() != null) {
            replyLayout.setVisibility(View.VISIBLE);

            replyAuthor.setText(contactManager.getUserName(item.getReplyChatItem()));
            replyMessage.setText(Utils.getMessageTypeDesc(item.getReplyChatItem().getMessageType(), item.getReplyChatItem().getMessageText(), context));

            // message types 3 and 5 carry a picture preview
            if (item.getReplyChatItem().getMessageType() == 3 || item.getReplyChatItem().getMessageType() == 5) {
                replyIcon.setVisibility(View.VISIBLE);

                String filePath = Utils.getFileName(context, item.getReplyChatItem());
                Glide
                        .with(context)
                        .load("file://" + filePath)
                        .asBitmap()
                        .placeholder(R.drawable.empty_picture)
                        .error(R.drawable.empty_picture)
                        .into(replyIcon);
            }

            // In action mode a reply tap toggles selection; otherwise the host is asked to handle
            // the quoted message.
            replyLayout.setOnClickListener(v -> {
                        if (!clickInternal()) {
                            chatItemClick.onReplyChatItemClick(item);
                        }
                    }
            );

            replyLayout.setOnLongClickListener(v -> longClick());
        }
    }

    /**
     * Empty hooks for subclasses that need to react when the row is attached to or detached from
     * the window.
     */
    public void onAttached() {
    }

    public void onDetached() {
    }
}
