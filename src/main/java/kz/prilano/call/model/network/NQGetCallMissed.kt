/*
 * Asks for missed calls with a GET to the missed-call endpoint, and NetRepo.receiveCallMissed
 * sends it.
 */
package kz.prilano.call.model.network

import kz.prilano.VTalk.NetMethod
import kz.prilano.call.model.base.NetQuery

class NQGetCallMissed : NetQuery {

    override val url: String
        get() = "/api/v1/scall/missed"

    override val method: NetMethod
        get() = NetMethod.get

    /**
     * The list is empty, so only the path identifies the request.
     */
    override val params: List<Pair<String, Any?>>
        get() = emptyList()
}
