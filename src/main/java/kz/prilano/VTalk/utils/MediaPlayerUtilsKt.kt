/*
 * Sets a MediaPlayer's stream on any API level. From Lollipop it builds AudioAttributes, and below
 * that it falls back to setAudioStreamType.
 */
package kz.prilano.VTalk.utils

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build

fun MediaPlayer.setAudioStreamCompat(streamType: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val builder = AudioAttributes.Builder()
        val audioAttributes: AudioAttributes

        // Music and any unlisted stream get media usage with speech content. Voice call gets
        // signalling usage with sonification content. Each branch also records the requested
        // legacy stream type.
        when (streamType) {
            AudioManager.STREAM_MUSIC -> audioAttributes =
                    builder.setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setLegacyStreamType(streamType)
                            .build()
            AudioManager.STREAM_VOICE_CALL -> audioAttributes =
                    builder.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setLegacyStreamType(streamType)
                            .build()
            else -> audioAttributes =
                    builder.setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setLegacyStreamType(streamType)
                            .build()
        }

        this.setAudioAttributes(audioAttributes)
    } else {
        this.setAudioStreamType(streamType)
    }

}
