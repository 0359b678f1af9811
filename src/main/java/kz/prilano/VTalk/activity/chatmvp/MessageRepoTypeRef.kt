package kz.prilano.VTalk.activity.chatmvp

import com.github.salomonbrys.kodein.TypeReference

/**
 * Subclassing keeps the MessageRepo type argument visible at runtime for Kodein lookups.
 */
class MessageRepoTypeRef : TypeReference<MessageRepo>()
