/*
 * Holds one call-history entry ready for display: contact data, formatted phone, direction, timing
 * text, an avatar and the matching contact.
 */
package kz.prilano.call.model

import android.graphics.Bitmap

import kz.prilano.VTalk.CallDirection
import kz.prilano.VTalk.NONAME
import kz.prilano.VTalk.core.ContactItem

data class HistoryItem(
    val name: String,
    val user: String,
    val displayPhone: String,
    val direction: CallDirection,
    val dateTime: String?,
    val duration: String,
    var bitmap: Bitmap?,
    val date: String?,
    val time: String?,
    val id: Int,
    var contactItem: ContactItem
) {
    /**
     * True only when the name equals the shared NONAME marker.
     */
    fun isNoName() = name == NONAME
}
