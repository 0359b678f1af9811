package kz.prilano.VTalk

/**
 * Lists three states for sending a call: none, sending, sent.
 */
enum class SendCallState {
    none,
    sending,
    sent
}
