/*
 * Holds one call-history entry; every field except user can be reassigned.
 */
package kz.prilano.call.model.db

import kz.prilano.VTalk.CallDirection

data class HistoryItemDB(
    var id: Int,
    val user: String,
    var direction: CallDirection,
    var date: Long,
    var duration: Int
)
