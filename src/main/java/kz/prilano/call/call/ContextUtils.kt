package kz.prilano.call.call

import android.content.Context
import android.net.ConnectivityManager

/**
 * True when the active network is connected.
 */
fun isConnected(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return connectivityManager.activeNetworkInfo?.isConnected == true
}
