/*
 * Builds the group broadcast Intent with the success flag and the optional user and task as
 * extras.
 */
@file:JvmName("GroupEventKt")

package kz.prilano.VTalk.core.Events

import android.content.Intent

import java.io.Serializable

fun createBroadcastIntent(succ: Boolean, user: String? = null, task: Int? = null): Intent {
    val intent = Intent("kz.prilano.VTalk.onReceiveGroup")
    intent.putExtra("succ", succ)
    intent.putExtra("user", user)
    // The cast selects the Serializable overload of putExtra, so a null task can still be stored.
    intent.putExtra("task", task as Serializable?)
    return intent
}
