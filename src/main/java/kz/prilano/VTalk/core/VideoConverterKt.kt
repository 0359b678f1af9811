/*
 * Lets any Context reach the shared VideoConverter as a property.
 */
@file:JvmName("VideoConverterKt")

package kz.prilano.VTalk.core

import android.content.Context

val Context.videoConverter: VideoConverter
    get() = VideoConverter.getInstance(this)
