/*
 * Builds and launches Android intents for photo and video capture, picking images, contacts and
 * files, adding contacts, media scans and sharing chat files. Launchers that expect a result call
 * startActivityForResult with the caller's request code. The photo path builds a FileProvider uri
 * and grants camera apps access before launch. Sharing runs share, which turns chat items into
 * uris and one MIME type, then shareExcludingApp, which builds the chooser.
 */
package kz.prilano.VTalk.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Parcelable
import android.provider.ContactsContract
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import com.github.salomonbrys.kodein.android.appKodein
import com.github.salomonbrys.kodein.instance
import com.ipaulpro.afilechooser.utils.FileUtils
import java.io.File
import kz.prilano.VTalk.R
import kz.prilano.VTalk.core.ChatItem
import kz.prilano.VTalk.repo.ContextDataRepo
import kz.prilano.VTalk.repo.getContactManager

@Suppress("unused")
object IntentUtils {

    /**
     * Does nothing when no intent could be built, so the caller gets no result callback in that
     * case.
     */
    fun launchCameraPhoto(context: Activity, fileAbsName: String, resultCode: Int) {
        getCameraPhotoIntent(context, fileAbsName)?.let {
            context.startActivityForResult(it, resultCode)
        }
    }

    //returns null when the camera apps could not be granted access to the output file
    fun getCameraPhotoIntent(context: Activity, fileAbsName: String): Intent? {
        var intent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The authority is the package name plus ".provider" and must match a FileProvider that
        // covers the file. This call is outside the try, so its exceptions reach the caller
        // instead of producing null.
        val uri = FileProvider.getUriForFile(
            context,
            context.applicationContext.packageName + ".provider",
            File(fileAbsName)
        )

        intent!!.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        try {
            val resInfoList = context.packageManager
                .queryIntentActivities(
                    intent, PackageManager.MATCH_DEFAULT_ONLY
                )
            // The content uri is private to this app, so every activity that can handle the
            // capture is granted read and write access. Any failure here is logged and the method
            // returns null.
            for (resolveInfo in resInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                context.grantUriPermission(
                    packageName,
                    uri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            intent = null
        }

        return intent
    }


    /**
     * A highVideoQuality of 0 adds the low-quality extra, and any other value leaves quality to
     * the camera app. If no app can record, the exception is logged and no result arrives.
     */
    fun launchCameraVideo(context: Activity, resultCode: Int, highVideoQuality: Int) {
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        //limit video to 15 seconds
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15)
        //use low video quality when highVideoQuality is 0
        if (highVideoQuality == 0) {
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
        }

        try {
            context.startActivityForResult(intent, resultCode)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    fun launchGallery(context: Activity, resultCode: Int) {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        try {
            context.startActivityForResult(intent, resultCode)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    fun scanMedia(context: Context, path: String) {
        val uri = Uri.fromFile(File(path))
        val scanFileIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
        context.sendBroadcast(scanFileIntent)
    }

    fun launchAddContact(context: Activity, resultCode: Int) {
        val intent = Intent(Intent.ACTION_INSERT)
        intent.type = ContactsContract.Contacts.CONTENT_TYPE
        context.startActivityForResult(intent, resultCode)
    }

    /**
     * Limits the picker to phone number rows, so the result points at one number rather than a
     * whole contact.
     */
    fun launchPickContact(context: Activity, resultCode: Int) {
        val i = Intent(Intent.ACTION_PICK)
        i.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        context.startActivityForResult(i, resultCode)
    }

    /**
     * Opens the contact editor prefilled with the name and a mobile number. It returns silently if
     * either is null and expects no result.
     */
    fun addContactToPhonebook(activity: Activity, name: String?, number: String?) {
        if (name == null || number == null) return
        val intent = Intent(Intent.ACTION_INSERT)
        intent.type = ContactsContract.RawContacts.CONTENT_TYPE
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number)
        intent.putExtra(
            ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
        )
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name)
        activity.startActivity(intent)
    }

    fun launchAttachFile(context: Activity, resultCode: Int) {
        val getContentIntent = FileUtils.createGetContentIntent()
        val intent = Intent.createChooser(getContentIntent, context.getString(R.string.choose_file))
        context.startActivityForResult(intent, resultCode)
    }

    /**
     * Returns a chooser over every app that accepts the uris except packageNameToExclude, or null
     * when no app remains.
     */
    private fun shareExcludingApp(context: Context, packageNameToExclude: String, type: String, uris: List<Uri>): Intent? {
        //builds a share intent carrying the given uris
        val createShareIntent = { type: String, uris: List<Uri>, actionSend: String ->
            val share = Intent(actionSend)
            share.type = type

            if (uris.size == 1) {
                share.putExtra(Intent.EXTRA_STREAM, uris[0])
            } else {
                val mUris = ArrayList<Uri>()
                mUris.addAll(uris)
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUris)
            }
            share
        }

        val targetedShareIntents = ArrayList<Intent>()

        // Exactly one uri goes with ACTION_SEND as a single EXTRA_STREAM. Any other count, zero
        // included, goes with ACTION_SEND_MULTIPLE as a list.
        val actionSend = if (uris.size == 1)
            Intent.ACTION_SEND
        else
            Intent.ACTION_SEND_MULTIPLE

        val share = Intent(actionSend)
        share.type = type

        val resInfo = context.packageManager.queryIntentActivities(createShareIntent(type, uris, actionSend), 0)
        if (resInfo.isNotEmpty()) {
            for (info in resInfo) {
                // Each app needs its own copy because setPackage pins an intent to one target.
                val targetedShare = createShareIntent(type, uris, actionSend)
                if (!info.activityInfo.packageName.equals(packageNameToExclude, ignoreCase = true)) {
                    targetedShare.setPackage(info.activityInfo.packageName)
                    targetedShareIntents.add(targetedShare)
                }
            }
            try {
                // The first targeted intent becomes the main target and the rest become initial
                // intents, so only the listed apps appear. If every match was excluded, the list
                // is empty, removeAt throws, and the method returns null.
                val chooserIntent = Intent.createChooser(targetedShareIntents.removeAt(0), "Select app to share")
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toTypedArray<Parcelable>())
                return chooserIntent
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }
        return null
    }

    fun share(context: Context, items: List<ChatItem>) {
        val contextDataRepo = context.appKodein().instance<ContextDataRepo>()
        //share files from items
        val uris = ArrayList<Uri>()
        //common MIME type of all items, "*/*" when they differ
        var type = ""
        for (chatItem in items) {
            val fileName = Utils.getFileNameForChat(chatItem, context.getContactManager())

            val uri = contextDataRepo.fileToUri(fileName)
            uris.add(uri)

            val mType = when (chatItem.messageType) {
                3 -> "image/*"
                4 -> "audio/*"
                5 -> "video/*"
                else -> "*/*"
            }
            if (type.isEmpty()) {
                type = mType
            } else if (type != mType) {
                type = "*/*"
            }
        }
        // This app's own package is passed as the exclusion. Without a chooser, nothing starts.
        val chooser = shareExcludingApp(context, context.packageName, type, uris)

        if (chooser != null) {
            context.startActivity(chooser)
        }
    }
}
