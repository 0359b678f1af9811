package kz.prilano.VTalk.activity.main

/**
 * Single-method callback; implementers decide what addContact does.
 */
interface MainResultCallback {
    fun addContact()
}
