/*
 * Kodein type token that lets the injector resolve AudioPlayerEx by type.
 */
package kz.prilano.VTalk.activity.chatmvp

import com.github.salomonbrys.kodein.TypeReference

import kz.prilano.VTalk.activity.chatmvp.audio.AudioPlayerEx

class AudioPlayerExTypeRef : TypeReference<AudioPlayerEx>()
