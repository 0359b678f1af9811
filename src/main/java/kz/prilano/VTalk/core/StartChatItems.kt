/*
 * Bundles a list of chat items with an id and an offset that starts at zero.
 */
package kz.prilano.VTalk.core

class StartChatItems (var items: List<ChatItem>, val id: Long, var offset: Int = 0)
