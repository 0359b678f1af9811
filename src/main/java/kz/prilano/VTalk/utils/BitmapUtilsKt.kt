/*
 * Crops a bitmap to a circle. It draws a filled circle on a transparent ARGB_8888 canvas of the
 * same size. It then paints the source with SRC_IN, so only the pixels inside the circle stay.
 */
@file:JvmName("BitmapUtilsKt")

package kz.prilano.VTalk.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect

fun Bitmap.toCircle(): Bitmap {
    val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)

    val color = 0xff424242

    val paint = Paint()
    val rect = Rect(0, 0, width, height)

    paint.isAntiAlias = true
    canvas.drawARGB(0, 0, 0, 0)
    paint.color = color.toInt()
    // The circle is centred at (width/2, height/2) with radius width/2. A 100x100 bitmap gives
    // centre (50,50) and radius 50. For 100x60 the radius of 50 is more than half the height, so
    // the top and bottom are cut flat.
    canvas.drawCircle((width / 2).toFloat(), (height / 2).toFloat(), (width / 2).toFloat(), paint)
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(this, rect, rect, paint)

    return output
}
