package kz.prilano.VTalk.repo

import android.content.Context
import android.content.Intent
import kz.prilano.VTalk.api.database.getDataHelper
import kz.prilano.VTalk.api.getPreferences
import kz.prilano.VTalk.core.ContactItem
import kz.prilano.VTalk.utils.Utils

fun Context.getContactManager():ContactManager {
    return ContactManager.getInstance(getDataHelper(this),
            Utils.attachDomain(getPreferences(this).connectionLogin))
}

/**
 * Returns the first contact whose user matches exactly, or null.
 */
fun getContactItem(user: String,
                   items: ArrayList<ContactItem>): ContactItem? {
    for(i in items) {
        if(i.user == user) {
            return i
        }
    }

    return null
}

/**
 * User types 2, 3 and 5 all count as groups.
 */
fun isGroup(contactItem: ContactItem):Boolean =
    contactItem.userType == 2 ||
            contactItem.userType == 3 ||
            contactItem.userType == 5

fun refreshContactsBroadcast(context: Context) {
    // Carries no extras; the action string alone signals the refresh.
    val intent = Intent("kz.prilano.VTalk.onReceivePresence")
    context.sendBroadcast(intent)
}
