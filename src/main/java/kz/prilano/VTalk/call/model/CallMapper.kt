/*
 * Maps push-message strings and phone numbers to call model objects. The domain is attached to
 * incoming senders and removed from numbers sent out.
 */
package kz.prilano.VTalk.call.model

import kz.prilano.VTalk.CallMessageType
import kz.prilano.call.call.model.CallMessage
import kz.prilano.call.model.network.NQSetCallMissed
import kz.prilano.call.utils.attachDomain
import kz.prilano.call.utils.detachDomain

object CallMapper {

    fun gcmToCallMessage(type: String, from: String, room: String): CallMessage {
        // The type string is used as an index into CallMessageType: "2" selects the third
        // constant, and a non-numeric or out-of-range value throws.
        val mType = CallMessageType.values()[type.toInt()]
        val mFrom = from.attachDomain()

        return CallMessage(mType, mFrom, "", room)
    }

    fun phoneToCallMissed(phoneNumberIn: String): NQSetCallMissed? =
        try {
            NQSetCallMissed(phoneNumberIn.detachDomain())
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
}
