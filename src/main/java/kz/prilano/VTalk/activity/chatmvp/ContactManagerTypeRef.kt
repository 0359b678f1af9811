/*
 * Kodein type token that lets the injector resolve ContactManager by type.
 */
package kz.prilano.VTalk.activity.chatmvp

import com.github.salomonbrys.kodein.TypeReference

import kz.prilano.VTalk.repo.ContactManager

class ContactManagerTypeRef : TypeReference<ContactManager>()
