/*
 * Kodein type token that lets the injector resolve ContextUtils by type.
 */
package kz.prilano.VTalk.activity.chatmvp

import com.github.salomonbrys.kodein.TypeReference

class ContextUtilsTypeRef : TypeReference<ContextUtils>()
