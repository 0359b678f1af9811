/*
 * Helpers for matching a value against several candidates and for registering and unregistering
 * broadcast receivers. The JvmName on the file and on the wrappers gives Java callers fixed names.
 * The Of wrappers take the Context as a plain argument and forward to the extension versions.
 */
@file:JvmName("SimpleUtilsKt")

package kz.prilano.VTalk.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import kz.prilano.VTalk.core.Log

/**
 * Uses this as the value, so 1.equalsArray(2, 1) is true and a call with no arguments is false.
 */
fun Any.equalsArray(vararg rest: Any) = equalsToFirst(this, *rest)

/**
 * Returns true if [value] equals any of [rest].
 */
fun equalsToFirst(value: Any, vararg rest: Any): Boolean {
    for (r in rest) {
        if (value == r) {
            return true
        }
    }
    return false
}

/**
 * Returns true if [value] contains any of [rest].
 */
fun contains(value: String, vararg rest: String): Boolean {
    for (r in rest) {
        if (value.contains(r)) {
            return true
        }
    }
    return false
}

/**
 * Puts all actions into one filter, so the receiver runs for any of them.
 */
fun Context.registerCustomReceiver(receiver: BroadcastReceiver, vararg actions: String) {
    Log.i("SimpleUtils", "unregisterCustomReceiver 1")
    val intentFilter = IntentFilter()
    for (action in actions) {
        intentFilter.addAction(action)
    }
    this.registerReceiver(receiver, intentFilter)
}

@JvmName("registerCustomReceiverOf")
fun registerCustomReceiver(context: Context, receiver: BroadcastReceiver, vararg actions: String) = context.registerCustomReceiver(receiver, *actions)

@JvmName("unregisterCustomReceiverOf")
fun unregisterCustomReceiver(context: Context, receiver: BroadcastReceiver) = context.unregisterCustomReceiver(receiver)

/**
 * Returns false if the receiver could not be unregistered.
 */
fun Context.unregisterCustomReceiver(receiver: BroadcastReceiver): Boolean {
    // unregisterReceiver throws for a receiver that is not registered. A second unregister
    // therefore returns false instead of crashing.
    return try {
        this.unregisterReceiver(receiver)
        true
    } catch (ex: Exception) {
        ex.printStackTrace()
        false
    }
}

fun test() {
    equalsToFirst(1, 2, 3, 4, "asdf")
    val i = 0
    println(i)
}
