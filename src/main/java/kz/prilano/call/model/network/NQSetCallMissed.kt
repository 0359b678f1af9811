/*
 * POSTs a phone number as to_user to the same path that NQGetCallMissed reads with a GET.
 */
package kz.prilano.call.model.network

import kz.prilano.VTalk.NetMethod
import kz.prilano.call.model.base.NetQuery

class NQSetCallMissed(private val phoneNumber: String): NetQuery {
    override val url: String
        get() = "/api/v1/scall/missed"

    override val method: NetMethod
        get() = NetMethod.post

    override val params: List<Pair<String, Any?>>
        get() = listOf("to_user" to phoneNumber)
}
