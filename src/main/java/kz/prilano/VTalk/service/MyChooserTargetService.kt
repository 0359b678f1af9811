/*
 * Gives the system share sheet direct targets on API 23 and later. It reads conversations, groups
 * included, from contactManager and sorts them newest first. It turns up to four of them into
 * ChooserTarget entries that all point at MainActivity. Each target carries the conversation's
 * user in a bundle under the key user.
 */
package kz.prilano.VTalk.service

import android.annotation.TargetApi
import android.content.ComponentName
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.os.Bundle
import android.service.chooser.ChooserTarget
import android.service.chooser.ChooserTargetService

import java.util.Collections

import kz.prilano.VTalk.R
import kz.prilano.VTalk.activity.main.MainActivity
import kz.prilano.VTalk.repo.ContactManager
import kz.prilano.VTalk.repo.contactManager
import kz.prilano.VTalk.utils.toCircle

@TargetApi(23)
class MyChooserTargetService : ChooserTargetService() {

    override fun onGetChooserTargets(targetActivityName : ComponentName?,
                                     matchedFilter : IntentFilter?): MutableList<ChooserTarget> {
        val ret = mutableListOf<ChooserTarget>()

        val componentName = ComponentName(packageName, MainActivity::class.java.canonicalName)

        val items = contactManager.getConversationItemsWithGroups()
        // Sorts the list in place by the reverse of CONVERSATION_LAST_COMPARE, so the loop's first
        // entries are the ones offered.
        Collections.sort(items, Collections.reverseOrder(ContactManager.CONVERSATION_LAST_COMPARE))

        // Offer at most the four most recent conversations
        for ((index, item) in items.withIndex()) {

            val bundle = Bundle()
            bundle.putString("user", item.user)

            // A user with no stored bitmap gets the bundled ava drawable; a found bitmap is
            // cropped to a circle first. Every target gets the same score, 1.0.
            val bitmap = contactManager.getUserBitmap(item.user)
            val icon = if (bitmap != null) Icon.createWithBitmap(bitmap.toCircle()) else
                Icon.createWithResource(this, R.drawable.ava)
            ret.add(ChooserTarget(item.name, icon, 1.0f, componentName, bundle))

            // The break comes after the add, so indexes 0 to 3 give four targets. Fewer
            // conversations give a shorter list, and none gives an empty list.
            if (index == 3) break
        }
        return ret
    }

}
