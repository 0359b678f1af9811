/*
 * Contract to ask, accept or reject a call; a reject defaults to not busy.
 */
package kz.prilano.call.service.xmpp

interface ICallTasks {
    fun callAsk(to: String, room: String)
    fun callAccept(to: String)
    fun callReject(to: String, busy: Boolean = false)
}
