package kz.prilano.VTalk

/**
 * Lists six call message types as enum constants, starting with none.
 */
enum class CallMessageType {
    none,
    busy,
    ask,
    reject,
    pong,
    accept
}
