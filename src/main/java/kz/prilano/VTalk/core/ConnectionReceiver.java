/*
 * Broadcast receiver that starts XMPPService whenever the device reports a connected network, and
 * does nothing when offline.
 */
package kz.prilano.VTalk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.service.XMPPService;

public class ConnectionReceiver extends BroadcastReceiver implements Constants {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null) {
            connected = activeNetInfo.isConnected();
        } else {
            // Used only when no active network is reported, as a fallback check of the mobile
            // network.
            NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobNetInfo != null) {
                connected = mobNetInfo.isConnected();
            }
        }
        if (connected) {
            // Старт XMPP-сервиса
            Intent xmppServiceIntent = new Intent(context, XMPPService.class);
            // Starting a service that already runs creates no second instance; the running one
            // just receives another start request.
            context.startService(xmppServiceIntent);
        }
    }
}
