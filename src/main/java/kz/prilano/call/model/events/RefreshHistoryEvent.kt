/*
 * Empty marker class with no fields, so only its type carries meaning.
 */
package kz.prilano.call.model.events

class RefreshHistoryEvent
