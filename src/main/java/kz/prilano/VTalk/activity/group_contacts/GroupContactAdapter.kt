/*
 * Binds contacts to the rows of the group member picker, showing the name, status, online marker,
 * avatar and a check mark that mirrors each item's selection flag.
 */
package kz.prilano.VTalk.activity.group_contacts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import kz.prilano.VTalk.Constants
import kz.prilano.VTalk.R
import kz.prilano.VTalk.core.ContactItem
import kz.prilano.VTalk.core.RecyclerViewAdapter
import kz.prilano.VTalk.repo.getContactManager
import kz.prilano.VTalk.utils.Utils

class GroupContactAdapter(onAdapterClickListener: RecyclerViewAdapter.OnAdapterClickListener<ContactItem>) : RecyclerViewAdapter<GroupViewHolder, ContactItem>(onAdapterClickListener), Constants {

    /**
     * Returns orig when it is non-null, and otherwise the displayed items.
     */
    val allItems: List<ContactItem>
        get() = orig ?: items

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.group_contact_item, parent, false)
        return GroupViewHolder(view)
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val item = items[position]
        holder.user.text = item.name
        // The online marker is hidden only when mode is 0, and a null status is shown as an empty
        // string.
        holder.online.visibility = if (item.mode == 0) View.INVISIBLE else View.VISIBLE
        holder.status.text = item.status ?: ""
        // Row clicks go to the listener supplied by the activity, which toggles the selection and
        // asks for a rebind.
        holder.itemView.setOnClickListener { onAdapterClickListener.onClick(item) }
        holder.check.isSelected = item.isSelected
        Utils.loadAvatar(holder.letter, holder.ava, item, context.getContactManager().getmMemoryCache())
    }
}
