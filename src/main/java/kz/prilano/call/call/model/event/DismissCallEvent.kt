/*
 * Holds a dismissed call's user, with flags for busy and for an offline opponent.
 */
package kz.prilano.call.call.model.event

class DismissCallEvent(val user: String, val busy: Boolean = false, val opponentOffline: Boolean = false)
