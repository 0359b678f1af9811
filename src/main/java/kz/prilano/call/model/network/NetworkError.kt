/*
 * Holds an error code and a message, both as plain strings.
 */
package kz.prilano.call.model.network

data class NetworkError(
    val code: String,
    val message: String
)
