/*
 * Gives any Context short access to the shared CurrentState.
 */
@file:JvmName("CurrentStateKt")

package kz.prilano.VTalk.repo

import android.content.Context

fun Context.getCurrentState() : CurrentState {
    return CurrentState.getInstance(this)
}
