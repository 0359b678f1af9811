package kz.prilano.VTalk.activity.chatmvp

import com.github.salomonbrys.kodein.TypeReference

/**
 * Subclassing keeps the NotificationApi type argument visible at runtime for Kodein lookups.
 */
class NotificationApiTypeRef : TypeReference<NotificationApi>()
