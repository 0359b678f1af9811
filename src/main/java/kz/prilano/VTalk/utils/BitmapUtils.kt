/*
 * Reports an image file's width:height as text. It reads only the file's bounds, without decoding
 * pixels, and swaps the two numbers when EXIF says the photo is turned a quarter turn.
 */
package kz.prilano.VTalk.utils

import android.graphics.BitmapFactory
import android.media.ExifInterface

object BitmapUtils {

    /**
     * True only for EXIF orientation 90 or 270, where the stored width and height are swapped
     * against display. A 180 turn, mirrored values, a missing tag or an unreadable file all give
     * false.
     */
    private fun isRotated(fileName: String): Boolean {
        var rotate = false
        try {
            val exif = ExifInterface(fileName)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            if ((orientation == ExifInterface.ORIENTATION_ROTATE_90) or (orientation == ExifInterface.ORIENTATION_ROTATE_270)) {
                rotate = true
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return rotate
    }

    fun getAspectRatio(fileName: String) : String? {
        try {
            val options = BitmapFactory.Options()
            // inJustDecodeBounds fills outWidth and outHeight without allocating a bitmap. A
            // 4000x3000 file tagged 90 returns "3000:4000".
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(fileName, options)
            return if (isRotated(fileName)) options.outHeight.toString() + ":" + options.outWidth else
                options.outWidth.toString() + ":" + options.outHeight

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }
}
