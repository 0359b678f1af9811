/*
 * Pairs a user with a date string for one missed call.
 */
package kz.prilano.call.call.model

data class CallMissedItem(
        val user: String,
        val date: String
)
