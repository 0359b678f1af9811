package kz.prilano.VTalk

/**
 * Process-wide singleton holding one mutable contact-refresh state, starting as invisible.
 */
object RefreshContactsState {
    enum class StateEnum {
        invisible,
        process,
        success,
        fail
    }

    var state = StateEnum.invisible
}
