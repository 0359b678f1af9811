package kz.prilano.VTalk

/**
 * Lists four call direction values, plain and success forms of each.
 */
enum class CallDirection {
    incoming,
    outgoing,
    incomingSuccess,
    outgoingSuccess
}
