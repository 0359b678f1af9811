package kz.prilano.VTalk.activity.chatmvp

import android.content.Context
import android.net.ConnectivityManager

import kz.prilano.VTalk.utils.IntentUtils

/**
 * Context-bound helpers for the presenter: the media scanner and the network state.
 */
class ContextUtils(private val context: Context) {
	fun scanMedia(path: String) {
		IntentUtils.scanMedia(context, path)
	}

	fun isConnected(): Boolean {
		val info = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
		return info != null && info.isConnected
	}
}
