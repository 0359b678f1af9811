package kz.prilano.VTalk.activity.main.conversation

import android.app.Activity
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.view.Menu
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.cocosw.bottomsheet.BottomSheet
import com.rockerhieu.emojicon.core.EmojiconTextView

import kz.prilano.VTalk.Constants
import kz.prilano.VTalk.R
import kz.prilano.VTalk.activity.main.view_holders.ContactViewHolderBase
import kz.prilano.VTalk.core.ContactItem
import kz.prilano.VTalk.core.CustomView.CircleImageView
import kz.prilano.VTalk.core.RecyclerViewAdapter
import kz.prilano.VTalk.repo.getContactManager
import kz.prilano.VTalk.utils.Utils

/**
 * Binds one conversation row; clicks and long-clicks report whichever ContactItem was last passed
 * to bind.
 */
class ContactConversationViewHolder(view: View, onAdapterClickListener: RecyclerViewAdapter.OnAdapterClickListener<ContactItem>) : ContactViewHolderBase(view), Constants {
    /**
     * Set in bind and read at click time, so a recycled holder always reports its current row.
     */
    private var item: ContactItem? = null

    init {
        view.setOnClickListener {
            onAdapterClickListener.onClick(item)
        }

        // Returning true consumes the long-click, so the plain click listener does not also fire.
        view.setOnLongClickListener({
            val builder = BottomSheet.Builder((itemView.getContext() as Activity))
                .sheet(R.menu.conversation_activity_context)
                .listener(DialogInterface.OnClickListener { dialog, which ->
                    onAdapterClickListener.onMenuClick(which, item)
                })
                .setOnDismissListener(DialogInterface.OnDismissListener {
                    onAdapterClickListener.onMenuDismiss()
                })
                .icon(if (item!!.avatarType == 3) BitmapDrawable(itemView.getContext().getResources(), Utils.getCircleBitmap(getContactManager(itemView.getContext()).getmMemoryCache().get(item!!.getId()))) else null)
                .title(item!!.name)
                .build()

            // Entries must be adjusted before show() so the sheet opens with only the applicable
            // actions.
            setMenuVisibility(builder.getMenu())
            builder.show()
            onAdapterClickListener.onMenuShow()

            true
        })
    }

    fun setMenuVisibility(menu: Menu) {
        val menuItem = menu.findItem(R.id.silent)
        // The silent entry toggles, so its title offers the opposite of the current isSilent
        // state.
        menuItem.setTitle(if (item!!.isSilent) itemView.resources.getString(R.string.enable_sound) else itemView.resources.getString(R.string.silent))

        // hide the entries that do not apply to this kind of conversation
        when (item!!.userType) {
            // Any userType other than 1 to 5 matches no branch and keeps every entry visible.
            1 -> {
                menu.findItem(R.id.del_broadcast).setVisible(false)
                menu.findItem(R.id.left_group).setVisible(false)
                menu.findItem(R.id.info_group).setVisible(false)
                menu.findItem(R.id.del_group_from_list).setVisible(false)
            }
            2, 3 -> {
                menu.findItem(R.id.close).setVisible(false)
                menu.findItem(R.id.resend).setVisible(false)
                menu.findItem(R.id.info).setVisible(false)
                menu.findItem(R.id.del_broadcast).setVisible(false)
                menu.findItem(R.id.del_group_from_list).setVisible(false)
            }
            4 -> {
                menu.findItem(R.id.close).setVisible(false)
                menu.findItem(R.id.resend).setVisible(false)
                menu.findItem(R.id.info).setVisible(false)
                // For userType 4 the group-info entry is reused under a broadcast title instead of
                // being hidden.
                menu.findItem(R.id.info_group).title = itemView.resources.getString(R.string.broadcast_info)
                menu.findItem(R.id.left_group).setVisible(false)
                menu.findItem(R.id.silent).setVisible(false)
                menu.findItem(R.id.del_group_from_list).setVisible(false)
            }
            5 -> {
                menu.findItem(R.id.close).setVisible(false)
                menu.findItem(R.id.resend).setVisible(false)
                menu.findItem(R.id.info).setVisible(false)
                menu.findItem(R.id.del_broadcast).setVisible(false)
                menu.findItem(R.id.left_group).setVisible(false)
            }
        }
    }

    /**
     * The item is stored on every bind because holders are recycled across rows.
     */
    override fun bind(item: ContactItem, position: Int, itemsSize: Int) {
        super.bind(item, position, itemsSize)
        this.item = item

        itemView.findViewById<EmojiconTextView>(R.id.user).setText(item.name)

        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift with
        // mode.
        if (item.mode == 0) itemView.findViewById<ImageView>(R.id.imageView2).visibility = View.INVISIBLE
        else itemView.findViewById<ImageView>(R.id.imageView2).visibility = View.VISIBLE

        val chat = item.lastChat

        // A recycled row must be cleared explicitly, or the previous conversation's status and
        // date would stay on screen.
        if (chat == null) {
            itemView.findViewById<EmojiconTextView>(R.id.status).setText("")
            itemView.findViewById<TextView>(R.id.date).setText("")
        } else run {
            itemView.findViewById<TextView>(R.id.date).setText(item.lastMessageDate)
            val text = Utils.getMessageTypeDesc(chat.messageType, chat.messageText, itemView.getContext())
            itemView.findViewById<EmojiconTextView>(R.id.status).setText(text)
        }

        // The counter shows only for a positive count, so 0 or a negative value hides the frame
        // and frees its space.
        if (item.newMessagesCount > 0) {
            itemView.findViewById<TextView>(R.id.textViewCounter).setText(item.newMessagesCount.toString())
            itemView.findViewById<FrameLayout>(R.id.counterFrame).visibility = View.VISIBLE
        } else itemView.findViewById<FrameLayout>(R.id.counterFrame).visibility = View.GONE

        if (item.isSilent) itemView.findViewById<ImageView>(R.id.silent).visibility = View.VISIBLE
        else itemView.findViewById<ImageView>(R.id.silent).visibility = View.GONE

        // Reset to transparent before loading so a recycled row does not keep the previous
        // contact's avatar.
        itemView.findViewById<CircleImageView>(R.id.imageViewBitmap).setImageResource(R.color.transparent)
        Utils.loadAvatarSync(
            itemView.findViewById<TextView>(R.id.letter),
            itemView.findViewById<CircleImageView>(R.id.imageViewBitmap),
            item,
            getContactManager(itemView.findViewById<CircleImageView>(R.id.imageViewBitmap).context).getmMemoryCache()
        )
    }
}
