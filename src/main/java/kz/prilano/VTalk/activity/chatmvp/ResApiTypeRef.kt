/*
 * Kodein type token that lets the injector resolve ResApi by type.
 */
package kz.prilano.VTalk.activity.chatmvp

import com.github.salomonbrys.kodein.TypeReference

class ResApiTypeRef : TypeReference<ResApi>()
