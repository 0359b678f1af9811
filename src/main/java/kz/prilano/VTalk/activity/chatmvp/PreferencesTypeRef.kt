/*
 * Kodein type token that lets the injector resolve Preferences by type.
 */
package kz.prilano.VTalk.activity.chatmvp

import com.github.salomonbrys.kodein.TypeReference

import kz.prilano.VTalk.api.Preferences

class PreferencesTypeRef : TypeReference<Preferences>()
