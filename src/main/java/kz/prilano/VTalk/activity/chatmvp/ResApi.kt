/*
 * Gives callers text that needs the held Context. Plain strings come from resources by id, and
 * message-type descriptions and last-activity dates come from Utils, formatted with that same
 * Context.
 */
package kz.prilano.VTalk.activity.chatmvp

import android.content.Context
import android.content.res.Resources

import kz.prilano.VTalk.utils.Utils

class ResApi(private val context: Context) {
	private val res: Resources = context.resources

	fun getString(resId: Int): String {
		return res.getString(resId)
	}

	fun getMessageTypeDesc(messageType: Int, message: String): String {
		return Utils.getMessageTypeDesc(messageType, message, context)
	}

	fun getLastActivityDateString(lastActivity: Long): String {
		return Utils.getLastActivityString(context, lastActivity)
	}
}
