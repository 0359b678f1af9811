/*
 * Stores call history records through DataBaseCall and follows the record of the call under way in
 * currentHistoryItem. addHistoryItem creates that record when a call starts. Each later
 * updateHistoryItem either moves the record from incoming or outgoing to its success state on
 * accept, or fills in the talk duration and stops tracking it once the call ends. Reads map
 * database rows to display items with help from the contact manager. Usernames are stored without
 * their domain, except in addMissedCall, which keeps the string it is given.
 */
package kz.prilano.VTalk.call.repo

import java.util.Date
import kz.prilano.VTalk.CallAction
import kz.prilano.VTalk.CallDirection
import kz.prilano.VTalk.repo.ContactManager
import kz.prilano.call.api.DataBaseCall
import kz.prilano.call.model.HistoryItem
import kz.prilano.call.model.db.HistoryItemDB
import kz.prilano.call.model.toHistoryDetailsItems
import kz.prilano.call.model.toHistoryItems
import kz.prilano.call.utils.detachDomain
import kz.prilano.call.utils.logd

class HistoryRepo(private val dataBaseCall: DataBaseCall, private val contactManager: ContactManager) {

    /**
     * Null when no call is being tracked; set by addHistoryItem and cleared by updateHistoryItem
     * when a call is finished or rejected.
     */
    var currentHistoryItem: HistoryItemDB? = null

    fun getHistoryItems(): List<HistoryItem> {
        // A null user filter reads the history of every user.
        return dataBaseCall.getHistoryItems(null).toHistoryItems(contactManager)
    }

    fun getHistoryDetailsItems(user: String): List<HistoryItem> {
        return dataBaseCall.getHistoryItems(user.detachDomain()).toHistoryDetailsItems(contactManager)
    }

    fun addHistoryItem(user: String, direction: CallDirection) {
        val dateLong = Date().time
        val ret =  HistoryItemDB(
            id = 0,
            user = user.detachDomain(),
            direction = direction,
            date = dateLong,
            duration = 0
        )
        // The record is written with id 0 and then given the id the database returns, so later
        // updates reach the stored row.
        val id = dataBaseCall.addHistoryItem(ret)
        ret.id = id
        currentHistoryItem = ret
    }

    /**
     * Writes an incoming record without touching currentHistoryItem.
     */
    fun addMissedCall(user: String, date: Long) {
        val ret =  HistoryItemDB(
            id = 0,
            user = user,
            direction = CallDirection.incoming,
            date = date,
            duration = 0
        )
        dataBaseCall.addHistoryItem(ret)
    }

    /**
     * Applies the call action to the current history item; returns true when an incoming call was rejected.
     */
    fun updateHistoryItem(action: CallAction): Boolean {
        logd(this, "updateHistoryItem")
        var r = false
        // Works on a copy, so the tracked item changes only at the end, and only if the call is
        // still tracked.
        currentHistoryItem?.copy()?.let { item ->
            val dateConst = Date().time
            // Seconds from the stored date to now, truncated by integer division.
            val durationConst = ((dateConst - item.date) / 1000).toInt()
            var direction = item.direction
            var date = item.date
            var duration = item.duration
            logd(this, "updateHistoryItem item.direction ${item.direction.name}")
            // Example: an outgoing record dated 1,000,000 ms and accepted at 1,005,000 becomes
            // outgoingSuccess dated 1,005,000. The next update at 1,065,000, whatever the action,
            // stores duration 60 and stops tracking.
            when (item.direction) {
                CallDirection.incoming -> {
                    when (action) {
                        CallAction.accept -> {
                            direction = CallDirection.incomingSuccess
                            date = dateConst
                        }
                        CallAction.reject -> {
                            currentHistoryItem = null
                            r = true
                        }
                        else -> {}
                    }
                }
                CallDirection.incomingSuccess -> {
                    duration = durationConst
                    currentHistoryItem = null
                }
                CallDirection.outgoing -> {
                    when (action) {
                        CallAction.accept -> {
                            direction = CallDirection.outgoingSuccess
                            date = dateConst
                        }
                        CallAction.reject -> {
                            currentHistoryItem = null
                        }
                        else -> {}
                    }
                }
                CallDirection.outgoingSuccess -> {
                    duration = durationConst
                    currentHistoryItem = null
                }
                else -> {}
            }
            item.direction = direction
            item.date = date
            item.duration = duration
            // A finished or rejected record is still written below but is no longer tracked;
            // otherwise the tracked item becomes the updated copy.
            if (currentHistoryItem != null) currentHistoryItem = item
            logd(this, "updateHistoryItem direction ${direction} date ${date} duration ${duration}")
            // Runs for every tracked item, including rejections, whose fields are written back
            // unchanged.
            dataBaseCall.updateHistoryItem(item)
        }
        return r
    }

    fun delete(item: HistoryItem) {
        dataBaseCall.deleteHistoryItem(item.id)
    }

    fun clear() {
        dataBaseCall.clear()
    }
}
