package kz.prilano.VTalk.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

/**
 * Builds an android.resource uri for this resource id.
 */
fun Int.toUri(context: Context): Uri {
    // Each getResource*Name call throws Resources.NotFoundException for an unknown id.
    val resources = context.resources
    return Uri.Builder()
        .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
        .authority(resources.getResourcePackageName(this))
        .appendPath(resources.getResourceTypeName(this))
        .appendPath(resources.getResourceEntryName(this))
        .build()
}
