package kz.prilano.VTalk.core

/**
 * Mutable boolean holder, so a callback can hand a result back to the code that waits for it.
 */
class CustomBoolean(var value: Boolean)
