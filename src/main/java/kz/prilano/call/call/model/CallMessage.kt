/*
 * Holds one call signalling message: its type, sender, recipient and room, plus an optional sender
 * name and valid time.
 */
package kz.prilano.call.call.model

import kz.prilano.VTalk.CallMessageType

data class CallMessage(
        val type: CallMessageType,
        val from: String,
        val to: String,
        val room: String,
        val fromName: String = "",
        val validTime: Int = 0
)
