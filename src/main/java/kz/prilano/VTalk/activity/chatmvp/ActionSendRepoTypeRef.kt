/*
 * Kodein type token that lets the injector resolve ActionSendRepo by type.
 */
package kz.prilano.VTalk.activity.chatmvp

import com.github.salomonbrys.kodein.TypeReference

import kz.prilano.VTalk.repo.ActionSendRepo

class ActionSendRepoTypeRef : TypeReference<ActionSendRepo>()
