/*
 * Holds an incoming call's user with the id of its packet.
 */
package kz.prilano.call.call.model.event

class ReceiveCallEvent(val user: String, val packetId: String)
