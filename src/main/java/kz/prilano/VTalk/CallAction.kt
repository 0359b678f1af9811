package kz.prilano.VTalk

/**
 * Lists two call actions as enum constants: accept and reject.
 */
enum class CallAction {
    accept,
    reject
}
