/*
 * Keeps one process-wide instance, bound to the application context, which loads the thin Roboto
 * font from assets on first read and returns that cached typeface afterward.
 */
package kz.prilano.VTalk.core

import android.content.Context
import android.graphics.Typeface

class CustomTypeface private constructor(private val context: Context) {

    var thinTypeface: Typeface? = null
        private set
        get() = if (field == null) {
            field = Typeface.createFromAsset(context.assets, "Roboto-Thin.ttf")
            field
        } else {
            field
        }

    companion object {
        private var inst: CustomTypeface? = null

        fun getInstance(context: Context): CustomTypeface {
            if (inst == null) {
                inst = CustomTypeface(context.applicationContext)
            }
            return inst!!
        }
    }
}
