/*
 * Kodein type token that lets the injector resolve ClipboardManagerApi by type.
 */
package kz.prilano.VTalk.activity.chatmvp

import com.github.salomonbrys.kodein.TypeReference

class ClipboardManagerApiTypeRef : TypeReference<ClipboardManagerApi>()
