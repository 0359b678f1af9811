/*
 * Converts stored call-history records into display items: each record's contact and avatar are
 * looked up through the contact manager, and the stored date and duration are converted to text.
 * List items carry one combined dateTime, while details items leave dateTime null and fill
 * separate date and time. Both list converters keep input order.
 */
package kz.prilano.call.model

import kz.prilano.VTalk.repo.ContactManager
import kz.prilano.VTalk.utils.toDateFull
import kz.prilano.VTalk.utils.toDateTime
import kz.prilano.VTalk.utils.toDuration
import kz.prilano.VTalk.utils.toTime
import kz.prilano.call.model.db.HistoryItemDB
import kz.prilano.call.utils.PhoneUtils

fun HistoryItemDB.toHistoryItem(contactManager: ContactManager): HistoryItem {
    val contactItem = contactManager.getContactItemOrEmpty(user)
    val contactAva = contactManager.getUserBitmap(user)

    // Fills dateTime and leaves date and time null, the reverse of the details variant.
    return HistoryItem(
        contactItem.name,
        user,
        PhoneUtils.formatPhone(contactItem.phoneNumber),
        direction,
        date.toDateTime(),
        duration.toDuration(),
        contactAva,
        null,
        null,
        id,
        contactItem
    )
}

fun List<HistoryItemDB>.toHistoryItems(contactManager: ContactManager): List<HistoryItem> {
    val ret = mutableListOf<HistoryItem>()

    forEach { db ->
        try {
            ret.add(db.toHistoryItem(contactManager))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    return ret
}

fun HistoryItemDB.toHistoryDetailsItem(contactManager: ContactManager): HistoryItem {
    val contactItem = contactManager.getContactItemOrEmpty(user)
    val contactAva = contactManager.getUserBitmap(user)
    return HistoryItem(
        contactItem.name,
        user,
        PhoneUtils.formatPhone(contactItem.phoneNumber),
        direction,
        null,
        duration.toDuration(),
        contactAva,
        date.toDateFull(),
        date.toTime(),
        id,
        contactItem

    )
}

fun List<HistoryItemDB>.toHistoryDetailsItems(contactManager: ContactManager): List<HistoryItem> {
    val ret = mutableListOf<HistoryItem>()
    // Unlike toHistoryItems, an exception from any record aborts the whole conversion.
    forEach { db ->
        ret.add(db.toHistoryDetailsItem(contactManager))
    }

    return ret
}
