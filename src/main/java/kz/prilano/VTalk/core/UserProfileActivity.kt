/*
 * Base activity for screens that let the user set an avatar, either from a new camera photo or
 * from an image picked on a gallery screen. A bottom sheet asks which source to use, requests the
 * needed permissions and then launches the camera or the gallery. Camera photos pass through a
 * preview screen before they come back. Once a file path returns, the image is loaded, compressed
 * to bytes and handed to the subclass through refreshAva. The path, the camera Uri and the bytes
 * are kept in saved instance state so they survive recreation.
 */
package kz.prilano.VTalk.core

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.cocosw.bottomsheet.BottomSheet

import java.io.File

import kz.prilano.VTalk.R
import kz.prilano.VTalk.activity.gallery.album_view.AlbumSingleActivity
import kz.prilano.VTalk.activity.gallery.preview_view.PreviewActivity
import kz.prilano.VTalk.base.BaseActivity
import kz.prilano.VTalk.base.permissions.PermHelper
import kz.prilano.VTalk.utils.Utils

import org.jetbrains.anko.startActivityForResult

abstract class UserProfileActivity : BaseActivity() {

    /**
     * Reset to false whenever a launched screen returns without RESULT_OK.
     */
    protected var imageChanged = false
    /**
     * File Uri of the camera output, set before the camera launches and read back when it returns.
     * It is saved in state because the activity may be recreated while the camera is in front.
     */
    private var photoImageUri: Uri? = null
    protected var fullAvaPath: String? = null
    protected var fullAvaPhoto: Bitmap? = null
    protected var imageBytes: ByteArray? = null

    /**
     * Request codes that route results in onActivityResult, so each must differ from the others.
     */
    private val RESULT_CAMERA = 1300
    private val RESULT_GALLERY = 1302
    private val RESULT_CROP = 1303

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keys must match those written in onSaveInstanceState. fullAvaPhoto is not saved and
        // stays null after recreation until a new image is set.
        if (savedInstanceState != null) {
            fullAvaPath = savedInstanceState.getString("path")
            photoImageUri = savedInstanceState.getParcelable("photoUri")
            imageBytes = savedInstanceState.getByteArray("pic")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("path", fullAvaPath)
        outState.putParcelable("photoUri", photoImageUri)
        outState.putByteArray("pic", imageBytes)
    }

    protected fun showChooseDialog() {
        BottomSheet.Builder(this)
            .sheet(R.menu.avatar_photo)
            .listener { dialog, which ->
                when (which) {
                    R.id.take_photo -> {
                        val permissions = arrayOf(
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                        // takePhoto runs only after both the camera and the storage permission are
                        // granted.
                        requestPermission(permissions, object : PermHelper (14) {
                            override fun resultSuccess() {
                                takePhoto()
                            }
                        })

                    }
                    R.id.get_picture -> {
                        val permissions = arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                        requestPermission(permissions, object : PermHelper (18) {
                            override fun resultSuccess() {
                                getPicture()
                            }
                        })
                    }
                }
            }
            .show()
    }

    internal fun takePhoto() {
        val path = Utils.getPicturePath()
        // The file is named by the current Unix time under the picture directory.
        val image = File(path + Utils.getUnixTime() + ".jpg")
        photoImageUri = Uri.fromFile(image)
        // The camera app receives a content Uri through the FileProvider authority, while the
        // plain file Uri is kept for media scanning and the preview.
        val photoFile = FileProvider.getUriForFile(
            this,
            "kz.prilano.VTalk.provider",
            image
        )

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoFile)
        startActivityForResult(intent, RESULT_CAMERA)
    }

    internal fun getPicture() {
        startActivityForResult<AlbumSingleActivity>(RESULT_GALLERY)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Copied to a local val so the null check below can smart-cast it.
        val imageUri = photoImageUri
        when {
            // Any cancelled or failed result stops here, before the request code is checked.
            resultCode != Activity.RESULT_OK -> {
                imageChanged = false
            }

            requestCode == RESULT_CAMERA -> when {
                imageUri == null -> Log.e(TAG, "Photo Uri null")

                else -> {
                    // Registers the new file with the media store, then opens the preview with
                    // fromCamera set; its result returns under RESULT_CROP.
                    Utils.scanMedia(this, imageUri)
                    startActivityForResult<PreviewActivity>(RESULT_CROP, "path" to imageUri.toString(), "fromCamera" to true)
                }
            }

            // The gallery and the preview both return the chosen file path in the "path" extra.
            requestCode == RESULT_GALLERY && data != null -> {
                val resultPath = data.getStringExtra("path")
                finishSetAvatar(resultPath)
            }

            requestCode == RESULT_CROP && data != null -> {
                val resultPath = data.getStringExtra("path")
                finishSetAvatar(resultPath)
            }
        }
    }

    /**
     * Does nothing if the file is missing. Otherwise it updates the bitmap, the compressed bytes
     * and the path before calling refreshAva, so the subclass reads the new values.
     */
    private fun finishSetAvatar(path: String) {
        if (File(path).exists()) {
            val img = Utils.getBitmap(path)
            fullAvaPhoto = img
            imageBytes = Utils.compressToAvatarSmall(img)
            fullAvaPath = path
            Log.i(TAG, "set avatar, image exists ${imageBytes != null}")
            refreshAva()
        }
    }

    abstract fun refreshAva(name: String = "")

    fun setAvatarView(
        textView: TextView,
        imageView: ImageView,
        name: String,
        bitmap: ByteArray?
    ) {
        // With no bytes, shows a colored placeholder built from the name plus its first letter in
        // upper case, e.g. "anna" shows "A". An empty name gives a blank label instead of failing
        // in substring.
        if (bitmap == null) {
            textView.visibility = View.VISIBLE
            imageView.setImageBitmap(Utils.getColorBitmap(name))
            if (name.isEmpty()) {
                textView.text = ""
            } else {
                textView.text = name.toUpperCase().substring(0, 1)
            }
        } else {
            // INVISIBLE, unlike GONE, keeps the letter view's space in the layout.
            textView.visibility = View.INVISIBLE
            imageView.setImageBitmap(Utils.bytesToBitmap(bitmap))
        }

    }
}
