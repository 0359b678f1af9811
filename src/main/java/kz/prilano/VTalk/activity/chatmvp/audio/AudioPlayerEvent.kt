/*
 * Carries one playback update for a chat item id; omitted fields stay null.
 */
package kz.prilano.VTalk.activity.chatmvp.audio

class AudioPlayerEvent(val id: Long?, val isPlaying: Boolean? = null, val progress: Int? = null, val max: Int? = null)
