package kz.prilano.VTalk

/**
 * Lists four states for receiving a call, starting with none.
 */
enum class ReceiveCallState {
    none,
    ask,
    askShowed,
    rejectImmediately
}
