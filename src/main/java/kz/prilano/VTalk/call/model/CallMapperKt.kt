/*
 * Builds the outgoing call request from a CallMessage. It removes the domain from the recipient
 * and sends the type's ordinal as a string.
 */
@file:JvmName("CallMapperKt")

package kz.prilano.VTalk.call.model

import kz.prilano.call.call.model.CallMessage
import kz.prilano.call.model.network.NQSendCallMessage
import kz.prilano.call.utils.detachDomain

fun CallMessage.toNetworkRequest(): NQSendCallMessage? =
    NQSendCallMessage(
        room,
        to.detachDomain(),
        type.ordinal.toString(),
        fromName,
        validTime.toString()
    )
