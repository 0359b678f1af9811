/*
 * Shows one contact in a list row and builds a long-press bottom-sheet menu for it. The init block
 * looks up the row's child views once, hides the date and unseen views, and connects click and
 * long-click to the adapter listener. bind stores the current ContactItem, which both listeners
 * and setMenuVisibility read through item, so bind must run before any click is handled. A
 * long-press picks a header icon from avatarType, inflates contact_item_context, adjusts it
 * through setMenuVisibility, shows it and reports the show, the chosen entry and the dismissal to
 * the listener.
 */
package kz.prilano.VTalk.activity.main.view_holders

import android.app.Activity
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.cocosw.bottomsheet.BottomSheet

import kz.prilano.VTalk.Constants
import kz.prilano.VTalk.R
import kz.prilano.VTalk.core.ContactItem
import kz.prilano.VTalk.core.RecyclerViewAdapter
import kz.prilano.VTalk.repo.getContactManager
import kz.prilano.VTalk.utils.Utils

class ContactListViewHolder(
    view: View,
    adapterClickListener: RecyclerViewAdapter.OnAdapterClickListener<Any>
) : ContactViewHolderBase(view), Constants {
    /**
     * Null until the first bind; the listeners read whatever was bound last, so a recycled row
     * always reports the contact it currently shows.
     */
    private var item: ContactItem? = null
    private val user: TextView
    private val imageView2: ImageView
    private val status: TextView
    private val letter: TextView
    private val imageViewBitmap: ImageView
    private val silent: View

    init {

        user = view.findViewById<TextView>(R.id.user)
        // bind never touches the date or unseen views, so hiding them once here keeps them gone on
        // every reuse of the row.
        view.findViewById<View>(R.id.date).visibility = View.GONE
        imageView2 = view.findViewById(R.id.status) as ImageView
        status = view.findViewById(R.id.uname) as TextView
        letter = view.findViewById(R.id.letter) as TextView
        imageViewBitmap = view.findViewById(R.id.img) as ImageView
        view.findViewById<View>(R.id.unseen).visibility = View.GONE
        silent = view.findViewById(R.id.silent)

        view.setOnClickListener {
            adapterClickListener.onClick(item)
        }

        view.setOnLongClickListener {
            var icon: Drawable? = null
            // Values 2 and 4 use bundled drawables, and 3 uses the cached bitmap for this id
            // cropped to a circle; any other value leaves icon null.
            when (item!!.avatarType) {
                2 -> icon = itemView.context.resources.getDrawable(R.drawable.ava1)
                3 -> icon = BitmapDrawable(
                    itemView.resources,
                    Utils.getCircleBitmap(getContactManager(itemView.context).getmMemoryCache().get(item!!.id))
                )

                4 -> icon = itemView.context.resources.getDrawable(R.drawable.ava2)
            }
            val sheet = BottomSheet.Builder(itemView.context as Activity)
                .sheet(R.menu.contact_item_context)
                .listener(DialogInterface.OnClickListener { _, which -> adapterClickListener.onMenuClick(which, item) })
                .setOnDismissListener(DialogInterface.OnDismissListener {
                    adapterClickListener.onMenuDismiss()
                })
                .icon(icon)
                .title(item!!.name).build()
            // Runs after build so the menu exists, and before show so the changes are visible when
            // the sheet opens.
            setMenuVisibility(sheet.menu)
            sheet.show()
            adapterClickListener.onMenuShow()
            // Returning true consumes the long press, so the plain click listener does not fire as
            // well.
            true
        }
    }

    override fun bind(item: ContactItem, position: Int, itemsSize: Int) {
        this.item = item
        user.text = item.name
        // INVISIBLE keeps the icon's space, so names stay aligned whether mode is 0 or not.
        if (item.mode == 0) {
            imageView2.visibility = View.INVISIBLE
        } else {
            imageView2.visibility = View.VISIBLE
        }

        // The text is cleared on null so a recycled row does not keep the previous contact's
        // status.
        if (item.status != null)
            status.text = item.status
        else
            status.text = ""

        if (item.isSilent) {
            silent.visibility = View.VISIBLE
        } else {
            silent.visibility = View.GONE
        }
        Utils.loadAvatar(letter, imageViewBitmap, item, getContactManager(itemView.context).getmMemoryCache())
    }

    /**
     * Starts from the fully inflated menu; each userType case hides some entries, and any other
     * value leaves all of them visible. For example, 3 hides info, resend and left_group, leaving
     * info_group and del_group.
     */
    fun setMenuVisibility(menu: Menu) {
        with(menu) {
            if (item!!.isSilent)
                findItem(R.id.silent).title = itemView.resources.getString(R.string.enable_sound)
            else
                findItem(R.id.silent).title = itemView.resources.getString(R.string.silent)

            when (item!!.userType) {
                1 -> {
                    findItem(R.id.info_group).isVisible = false
                    findItem(R.id.del_group).isVisible = false
                    findItem(R.id.left_group).isVisible = false
                }
                2, 5 -> {
                    findItem(R.id.info).isVisible = false
                    findItem(R.id.resend).isVisible = false
                    findItem(R.id.del_group).isVisible = false
                }

                3 -> {
                    findItem(R.id.info).isVisible = false
                    findItem(R.id.resend).isVisible = false
                    findItem(R.id.left_group).isVisible = false
                }
                // Case 4 also hides the silent entry, so the title set above is never seen for it.
                4 -> {
                    findItem(R.id.info).isVisible = false
                    findItem(R.id.info_group).title =
                        itemView.resources.getString(R.string.broadcast_info)
                    findItem(R.id.resend).isVisible = false
                    findItem(R.id.left_group).isVisible = false
                    findItem(R.id.del_group).title =
                        itemView.resources.getString(R.string.del_broadcast)
                    findItem(R.id.silent).isVisible = false
                }
            }
        }
    }
}
