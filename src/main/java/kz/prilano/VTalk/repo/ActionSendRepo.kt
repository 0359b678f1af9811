/*
 * Collects the chat items that an incoming share intent carries, so they can be sent on later.
 * init reads a single-share or multi-share intent and turns each attached stream or text into a
 * ChatItem. Each item is tagged with ContactManager's connectionUserId, has its file path from
 * ContextDataRepo.uriToFile, and is appended to itemList. addItem appends directly. free clears
 * both the list and resendUser, so one instance can be reused across shares.
 */
package kz.prilano.VTalk.repo

import android.content.Intent
import android.net.Uri
import java.io.File
import kz.prilano.VTalk.core.ChatItem
import kz.prilano.VTalk.utils.Utils

class ActionSendRepo(private val contactManager: ContactManager,
                     private val contextDataRepo: ContextDataRepo) {
    /**
     * Keeps growing across init and addItem calls; only free empties it.
     */
    private val itemList = arrayListOf<ChatItem>()
    var resendUser: String? = null

    /**
     * Returns the backing list typed as read-only, so callers see later additions rather than a
     * snapshot.
     */
    val items: List<ChatItem>
        get() = itemList;

    /**
     * Intents with any other action add nothing. A second init call appends to the existing items
     * instead of replacing them.
     */
    fun init(intent: Intent) {
        when(intent.getAction()) {
            Intent.ACTION_SEND -> {
                val item = getShareItem(contactManager.connectionUserId, intent)
                item?.let {
                    itemList.add(item)
                }
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                val items = getShareItems(contactManager.connectionUserId, intent)
                items?.let {
                    itemList.addAll(items)
                }
            }
        }
    }

    fun isEmpty():Boolean =
            itemList.isEmpty()

    fun free() {
        itemList.clear()
        resendUser = null
    }

    fun addItem(item: ChatItem) {
        itemList.add(item)
    }

    /**
     * Any failure stops the loop, for example missing extras or a null path from uriToFile hitting
     * the !!. Items built before the failure are still returned, and the result is an empty list,
     * not null, when nothing resolves.
     */
    private fun getShareItems(connectionUserId: Int, intent: Intent): ArrayList<ChatItem> {
        val ret = arrayListOf<ChatItem>()
        try {
            val uriArr = intent.extras!!.getParcelableArrayList<Uri>(Intent.EXTRA_STREAM)!!
            uriArr.forEach {
                val file = contextDataRepo.uriToFile(it)!!
                val size = File(file).length()
                val fileType = Utils.getFileType(File(file))
                val item = ChatItem(connectionUserId, file, fileType, size)
                ret.add(item)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return ret
    }

    /**
     * Picks the item kind from the MIME type, testing substrings in the order image, video, text,
     * then anything else. For example, "image/png" gives fileType 3 with the file's byte length as
     * size. A stream that uriToFile cannot resolve makes the whole method return null. Exceptions
     * such as a null type are printed and also give null.
     */
    private fun getShareItem(connectionUserId: Int, intent: Intent): ChatItem? {
        var ret: ChatItem? = null
        try {
            val extras = intent.extras
            var text = ""
            var size = 0L
            val type = intent.type
            var fileType = 1;
            when {
                type!!.contains("image") -> {
                    val imageUri = extras!!.getParcelable<Uri>(Intent.EXTRA_STREAM)!!
                    text = contextDataRepo.uriToFile(imageUri) ?: return null
                    size = File(text).length()
                    fileType = 3
                }
                type!!.contains("video") -> {
                    val videoUri = extras!!.getParcelable<Uri>(Intent.EXTRA_STREAM)!!
                    text = contextDataRepo.uriToFile(videoUri) ?: return null
                    size = File(text).length()
                    fileType = 5
                }
                // For shared text, size is the character count, so "hello" gives size 5 and
                // fileType 1. If a stream is also attached, it replaces the text with a file path
                // and fileType 2.
                type!!.contains("text") -> {
                    val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
                    if(sharedText != null) {
                        text = sharedText
                        size = text.length.toLong()
                        fileType = 1
                    }
                    // An attached stream takes precedence over the shared text
                    val fileUri = extras!!.getParcelable<Uri>(Intent.EXTRA_STREAM)
                    if(fileUri != null) {
                        text = contextDataRepo.uriToFile(fileUri) ?: return null
                        size = File(text).length()
                        fileType = 2
                    }
                }
                else -> {
                    // An unknown type with no stream still yields an item with empty text, size 0
                    // and the initial fileType 1.
                    val fileUri = extras!!.getParcelable<Uri>(Intent.EXTRA_STREAM)
                    if(fileUri != null) {
                        text = contextDataRepo.uriToFile(fileUri) ?: return null
                        size = File(text).length()
                        fileType = 2
                    }
                }
            }
            // Reached only when no branch returned early or threw.
            ret = ChatItem(connectionUserId, text, fileType, size)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return ret
    }
}
