/*
 * Reads the device's SDK level and this app's version name and code. The last two look up the
 * package info of the app's own package.
 */
package kz.prilano.call.call

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

fun getSdkVersion(): Int = Build.VERSION.SDK_INT

/**
 * Throws NameNotFoundException if the package lookup fails.
 */
@Throws(PackageManager.NameNotFoundException::class)
fun Context.getAppVersionName(): String = packageManager.getPackageInfo(packageName, 0).versionName

@Throws(PackageManager.NameNotFoundException::class)
fun Context.getAppVersionCode(): Int = packageManager.getPackageInfo(packageName, 0).versionCode
