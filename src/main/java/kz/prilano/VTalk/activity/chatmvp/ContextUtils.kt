package kz.prilano.VTalk.activity.chatmvp

import android.content.Context

import kz.prilano.VTalk.utils.IntentUtils

/**
 * Context-bound helpers for the presenter: the media scanner and the network state.
 */
class ContextUtils(private val context: Context) {
	fun scanMedia(path: String) {
		IntentUtils.scanMedia(context, path)
	}

	fun isConnected(): Boolean = kz.prilano.call.call.isConnected(context)
}
