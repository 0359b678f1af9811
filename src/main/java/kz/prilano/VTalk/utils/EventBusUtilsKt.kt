/*
 * Wraps the default greenrobot EventBus so any object can register, unregister or post. The
 * JvmName variants give Java callers the same calls under distinct names.
 */
package kz.prilano.VTalk.utils

import android.os.Handler

import de.greenrobot.event.EventBus

fun Any.registerEventBus() {
    // Registration errors are printed and swallowed. Unregistering does not catch, so its
    // exceptions reach the caller.
    try {
        EventBus.getDefault().register(this)
    } catch (ex : Exception) {
        ex.printStackTrace()
    }
}

fun Any.unregisterEventBus() {
    EventBus.getDefault().unregister(this)
}

fun postEvent(event: Any) {
    EventBus.getDefault().post(event)
}

@JvmName("postEventExt")
fun Any.postEvent() = postEvent(this)

@JvmName("registerEventBusOf") fun registerEventBus(any: Any) = any.registerEventBus()
@JvmName("unregisterEventBusOf") fun unregisterEventBus(any: Any) = any.unregisterEventBus()

fun postEventDelayed(event: Any, delay: Long) {
    // Handler() binds to the calling thread's Looper, and the post runs there after delay
    // milliseconds.
    Handler().postDelayed({ EventBus.getDefault().post(event) }, delay)
}
