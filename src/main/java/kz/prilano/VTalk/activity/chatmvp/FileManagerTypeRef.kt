/*
 * Kodein type token that lets the injector resolve FileManager by type.
 */
package kz.prilano.VTalk.activity.chatmvp

import com.github.salomonbrys.kodein.TypeReference

class FileManagerTypeRef : TypeReference<FileManager>()
