/*
 * Receives play-or-pause taps and seek changes for one chat item.
 */
package kz.prilano.VTalk.activity.chatmvp.audio

import kz.prilano.VTalk.core.ChatItem

interface ChatAudioCallback {
	fun playPauseClick(item: ChatItem)
	fun changeProgress(item: ChatItem)
}
