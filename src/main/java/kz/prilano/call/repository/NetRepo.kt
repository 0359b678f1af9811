/*
 * Sends call-related queries to the server. Each method builds a query from its input and sends it
 * through a new Network created with prefs.basicAuth. It returns that NetworkResult, or
 * NetworkResult(false, null) without touching the network when no query could be built.
 */
package kz.prilano.call.repository

import kz.prilano.VTalk.api.Preferences
import kz.prilano.VTalk.call.model.CallMapper
import kz.prilano.VTalk.call.model.toNetworkRequest
import kz.prilano.VTalk.repo.ContactManager
import kz.prilano.call.api.Network
import kz.prilano.call.call.model.CallMessage
import kz.prilano.call.model.network.NQGetCallMissed
import kz.prilano.call.model.network.NetworkResult

class NetRepo(
    private val prefs: Preferences,
    private val contactManager: ContactManager
) {
    fun sendCallMissed(phoneNumberIn: String): NetworkResult {
        val query = CallMapper.phoneToCallMissed(phoneNumberIn)
        // A null from the mapper goes straight to a failed result.
        return if (query != null) {
            val network = Network(prefs.basicAuth)
            network.sendQuery(query)
        } else {
            NetworkResult(false, null)
        }
    }


    fun receiveCallMissed(): NetworkResult {
        val query = NQGetCallMissed()
        // This query needs no input, so this method cannot take the failure branch.
        val network = Network(prefs.basicAuth)
        return network.sendQuery(query)
    }

    fun sendCallMessage(callMessage: CallMessage): NetworkResult{
        val query = callMessage.toNetworkRequest()
        return if (query!=null){
            val network = Network(prefs.basicAuth)
            network.sendQuery(query)
        }else{
            NetworkResult(false, null)
        }

    }


}
