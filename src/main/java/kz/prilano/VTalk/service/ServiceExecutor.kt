/*
 * Binds one Context and forwards each chat action to static entry points, so callers don't pass a
 * Context with every call. Messaging, read status, login, address-book scans, edits, deletes, the
 * ping timer, chat states and group lookups go to XMPPService. Sending and receiving files go to
 * FileSendService and FileReceiveService. Each method returns whatever its target returns.
 */
package kz.prilano.VTalk.service

import android.content.Context

import kz.prilano.VTalk.core.ChatItem
import kz.prilano.VTalk.service.file_transfer.FileReceiveService
import kz.prilano.VTalk.service.file_transfer.FileSendService

import org.jivesoftware.smackx.chatstates.ChatState

class ServiceExecutor(private val context: Context) {

    fun sendMessage(chatItem: ChatItem) = XMPPService.sendMessage(context, chatItem)
    fun setAllMessagesRead(user: String) = XMPPService.sendReadStatus(context, user)
    fun sendFile(chatItem: ChatItem) = FileSendService.sendFile(context, chatItem)
    fun login() = XMPPService.login(context)
    fun scanBook() = XMPPService.scanBook(context)
    fun receiveFile(item: ChatItem) = FileReceiveService.receiveFile(context, item)
    /**
     * Stopping a transfer passes only the item's id, while starting one passes the whole ChatItem.
     */
    fun stopSendFile(item: ChatItem) = FileSendService.stopFile(context, item.id)
    fun stopReceiveFile(item: ChatItem) = FileReceiveService.stopFile(context, item.id)
    fun sendDeleteMessageRequest(user: String, packedId: String)
            = XMPPService.sendDeleteMessageRequest(context, user, packedId)

    fun sendModifyMessageRequest(user: String, packedId: String, text: String)
            = XMPPService.sendModifyMessageRequest(context, user, packedId, text)

    fun startPingTimer(user: String) = XMPPService.startPingTimer(context, user)
    fun stopPingTimer() = XMPPService.stopPingTimer(context)
    fun sendChatState(user: String, currentChatState: ChatState) =
            XMPPService.sendChatState(context, user, currentChatState)

    fun getUsersFromGroup(user: String, isBroadcast: Boolean) =
            XMPPService.getUsersFromGroup(context, user, isBroadcast)
}
