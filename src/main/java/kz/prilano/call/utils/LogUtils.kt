/*
 * Logging shortcuts tagged with the simple class name of the receiver; the @JvmName top-level
 * variants let Java callers pass the object explicitly.
 */
package kz.prilano.call.utils

import android.util.Log

val Any.TAG: String get() = this::class.java.simpleName

fun Any.logd(msg: String?) = Log.d(TAG, msg)
fun Any.logw(msg: String?) = Log.w(TAG, msg)
fun Any.loge(msg: String?) = Log.e(TAG, msg)

fun Any.debug(msg: String?) = Log.d(TAG, msg)

@JvmName("logdOf") fun logd(any: Any, msg: String?) = any.logd(msg)
@JvmName("logwOf") fun logw(any: Any, msg: String?) = any.logw(msg)
@JvmName("logeOf") fun loge(any: Any, msg: String?) = any.loge(msg)
