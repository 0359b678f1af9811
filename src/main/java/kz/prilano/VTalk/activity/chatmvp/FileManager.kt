/*
 * Gives chat code file helpers that pass the held Context to Utils. They build a path for a new
 * photo, resolve a chat item's file name, delete that file, copy it into the picture folder and
 * read audio duration. getAudioLength turns any failure into 0.
 */
package kz.prilano.VTalk.activity.chatmvp

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

import java.io.File

import kz.prilano.VTalk.core.ChatItem
import kz.prilano.VTalk.utils.Utils

class FileManager(private val context: Context) {
	/**
	 * Computed again on each read from the current Unix time, so two reads that get the same
	 * getUnixTime value give the same path.
	 */
	val newPhotoPath: String get() {
		val picturePath = Utils.getPicturePath()
		val photo = File("$picturePath${Utils.getUnixTime()}.jpg")
		return photo.absolutePath
	}

	fun uriToString(uri: Uri): String? {
		return Utils.getPath(context, uri)
	}

	fun getFileName(chatItem: ChatItem): String {
		return Utils.getFileName(context, chatItem)
	}

	fun delMessageFile(chatItem: ChatItem) {
		Utils.delMessageFile(context, chatItem)
	}

	/**
	 * Copies the item's file into the picture folder, keeping its base name, and returns the
	 * copy's absolute path.
	 */
	fun saveFile(item: ChatItem): String {
		val filename = getFileName(item)

		val from = File(filename)
		val picturePath = Utils.getPicturePath()
		val to = File(picturePath, from.name)
		Utils.copy(from, to)

		return to.absolutePath
	}

	// 0 while the file is not there yet (a received voice message before its download)
	fun getAudioLength(fileName: String): Int = try {
		val uri = Uri.parse(fileName)
		val mmr = MediaMetadataRetriever()
		try {
			mmr.setDataSource(context, uri)
			val durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
			// A missing duration gives null here, and parseInt then throws, so the outer catch
			// returns 0.
			Integer.parseInt(durationStr)
		} finally {
			// Runs on success and on failure, so the retriever is released even when setDataSource
			// or parsing throws.
			mmr.release()
		}
	} catch (ex: Exception) {
		0
	}
}
