/*
 * Kodein type token that lets the injector resolve PhoneBook by type.
 */
package kz.prilano.VTalk.activity.chatmvp

import com.github.salomonbrys.kodein.TypeReference

import kz.prilano.VTalk.core.PhoneBook

class PhoneBookTypeRef : TypeReference<PhoneBook>()
