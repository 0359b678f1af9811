/*
 * Plays the audio file of one chat item at a time with MediaPlayer. playPauseClick toggles
 * playback and changeProgress seeks. Each play makes a new player and a 200 ms timer that posts
 * progress events. When the player stops, the timer rewinds the item and calls pause, which frees
 * the player and timer. play, pause and seeking lock this instance, and the timer task takes the
 * same lock.
 */
package kz.prilano.VTalk.activity.chatmvp.audio

import android.media.AudioManager
import android.media.MediaPlayer

import java.util.Timer
import java.util.TimerTask

import kz.prilano.VTalk.activity.chatmvp.FileManager
import kz.prilano.VTalk.core.ChatItem
import kz.prilano.VTalk.utils.postEvent
import kz.prilano.VTalk.utils.setAudioStreamCompat
import kz.prilano.call.utils.logd
import kz.prilano.call.utils.logw

@Suppress("unused")
class AudioPlayerEx(private val fileManager: FileManager) {
	private var mediaPlayer: MediaPlayer? = null
	private var timer: Timer? = null
	private var currentChatItem: ChatItem? = null

	fun playPauseClick(item: ChatItem) {
		val id = item.id
		// A different item first pauses the current one, which frees its player and timer. Tapping
		// the same item toggles it between pause and play.
		if (currentChatItem == null || id != currentChatItem!!.id) {
			if (isPlaying) pause(currentChatItem)
			play(item)
		} else {
			if (isPlaying) {
				pause(item)
			} else {
				play(item)
			}
		}
	}

	fun changeProgress(item: ChatItem) {
		// Seeks only for the current, still-playing item, to the audioPos the caller stored on it.
		if (currentChatItem == null || item.id != currentChatItem!!.id || !isPlaying) return
		changeProgressInt(item)
	}

	fun exit() {
		pause(null)
	}

	private val isPlaying: Boolean get() = mediaPlayer?.isPlaying == true

	@Suppress("DEPRECATION")
	@Synchronized
	private fun play(item: ChatItem) {
		val filename = fileManager.getFileName(item)
		if (filename.isNotEmpty()) {
			currentChatItem = item

			val mp = MediaPlayer()
			mp.setDataSource(filename)
			mp.setAudioStreamCompat(AudioManager.STREAM_MUSIC)
			mp.prepare()
			mp.seekTo(item.audioPos)
			mp.start()
			mediaPlayer = mp

			// Cancels any leftover timer before the new one is created.
			if (timer != null) {
				logw(mp, "timer not null!")
				freeTimer()
			}

			item.isAudioPlaying = true
			AudioPlayerEvent(currentChatItem?.id, item.isAudioPlaying).postEvent()

			logd(mp, "create timer")
			// Runs at once and then every 200 ms on the Timer's own thread.
			timer = Timer().apply {
				schedule(object : TimerTask() {
					override fun run() {
						synchronized(this@AudioPlayerEx) {
							// A task from an earlier player exits here, because pause or a later
							// play has cleared or replaced mediaPlayer.
							if (mediaPlayer !== mp) return
							if (mp.isPlaying) {
								item.audioPos = mediaPlayer!!.currentPosition
								item.audioMax = mediaPlayer!!.duration
								AudioPlayerEvent(currentChatItem?.id, progress = item.audioPos, max = item.audioMax).postEvent()
							} else {
								// Not playing means playback ended, so the position rewinds to 0
								// and pause frees the player and this task's own timer.
								item.audioPos = 0
								pause(item)
							}
						}
					}
				}, 0, 200)
			}
		}
	}

	@Synchronized
	private fun pause(item: ChatItem?) {
		freeTimer()
		if (mediaPlayer != null) {
			mediaPlayer!!.stop()
			mediaPlayer!!.reset()
			mediaPlayer!!.release()
		}
		mediaPlayer = null
		item?.let { it.isAudioPlaying = false }
		// The event takes currentChatItem's id before it is cleared below, so it names the playing
		// item even when item is null.
		AudioPlayerEvent(currentChatItem?.id, false, item?.audioPos).postEvent()
		currentChatItem = null
	}

	@Synchronized
	private fun changeProgressInt(item: ChatItem) {
		if (mediaPlayer != null) mediaPlayer!!.seekTo(item.audioPos)
	}

	/**
	 * Has no lock of its own; its only callers are the synchronized play and pause.
	 */
	private fun freeTimer() {
		if (timer != null) {
			timer?.run {
				cancel()
				purge()
			}
		}
		logd(this@AudioPlayerEx, "delete timer")
		timer = null
	}
}
