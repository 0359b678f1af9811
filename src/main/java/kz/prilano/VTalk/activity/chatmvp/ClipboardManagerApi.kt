/*
 * Copies text to the system clipboard as a plain-text clip.
 */
package kz.prilano.VTalk.activity.chatmvp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/**
 * Puts copied message text on the system clipboard.
 */
class ClipboardManagerApi(private val context: Context) {
	fun copy(text: String) {
		val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
		// The clip has no label, and setting it replaces whatever the clipboard held before.
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
	}
}
