/*
 * POSTs a call message to the call endpoint and maps each constructor field to the server's
 * parameter name.
 */
package kz.prilano.call.model.network

import kz.prilano.VTalk.NetMethod
import kz.prilano.call.model.base.NetQuery

class NQSendCallMessage(
    private val room: String,
    private val to: String,
    private val type: String,
    val fromName: String,
    private val validTime: String
): NetQuery {
    override val url: String
        get() = "/api/v1/scall/call"

    override val method: NetMethod
        get() = NetMethod.post

    /**
     * The list is rebuilt on each read, in the order room_id, to_user, type, valid_time, from.
     * Only fromName is public, so it is the only field readable from outside.
     */
    override val params: List<Pair<String, Any?>>
        get() = listOf(
            "room_id" to room,
            "to_user" to to,
            "type" to type,
            "valid_time" to validTime,
            "from" to fromName
        )
}
