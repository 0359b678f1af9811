package kz.prilano.VTalk

/**
 * Lists two audio states as enum constants: play and pause.
 */
enum class AudioState {
    play,
    pause
}
