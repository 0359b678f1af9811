/*
 * Sets audioMax to the file's duration for each voice-message item in a list. It changes the items
 * in place and returns the same list object, so callers can chain it.
 */
@file:JvmName("AudioMapperKt")

package kz.prilano.VTalk.activity.chatmvp.audio

import kz.prilano.VTalk.activity.chatmvp.FileManager
import kz.prilano.VTalk.core.ChatItem

private fun ChatItem.fillAudio(fileManager: FileManager): ChatItem {
	// message type 4 is a voice message
	if (messageType == 4) audioMax = fileManager.getAudioLength(fileManager.getFileName(this))
	return this
}

fun List<ChatItem>.fillAudio(fileManager: FileManager): List<ChatItem> {
	forEach { it.fillAudio(fileManager) }
	return this
}
