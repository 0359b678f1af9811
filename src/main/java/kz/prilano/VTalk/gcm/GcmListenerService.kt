/*
 * Receives push messages and routes them by their push_type field. Type "2" carries call
 * signaling: its type, from_user and room_id fields are mapped to a call message and passed to the
 * CallManager taken from the app's Kodein container. Any other or missing type is wrapped in a
 * GcmMessage and handed to XMPPService, and a login is started unless the device is idle.
 * Exceptions during handling are printed and not rethrown.
 */
package kz.prilano.VTalk.gcm

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.PowerManager

import com.github.salomonbrys.kodein.android.appKodein
import com.github.salomonbrys.kodein.instance

import kz.prilano.VTalk.Constants
import kz.prilano.VTalk.call.model.CallMapper
import kz.prilano.VTalk.core.Log
import kz.prilano.VTalk.service.XMPPService
import kz.prilano.VTalk.utils.Utils
import kz.prilano.call.call.CallManager

class GcmListenerService : com.google.android.gms.gcm.GcmListenerService(), Constants {
    private val TAG = Utils.getTag(this)

    override fun onMessageReceived(from: String?, data: Bundle?) {
        Log.i(TAG, "onMessageReceived")
        if(data != null) {
            try {
                Log.i(TAG, data.toString())

                val gcmType = data.getString("push_type")
                Log.i(TAG, "onMessageReceived, gcmType $gcmType")

                // A missing push_type also takes this branch; only the exact string "2" goes to
                // call handling.
                if(gcmType == null || gcmType != "2") {
                    val message = GcmMessage(data)
                    Log.i(TAG, message.toString())
                    XMPPService.receiveGcm(this, message)

                    val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

                    // On API 23 and later, login is skipped while the device is in Doze idle mode;
                    // earlier versions have no such mode and always log in.
                    if (Build.VERSION.SDK_INT < 23 || (Build.VERSION.SDK_INT >= 23 && !powerManager.isDeviceIdleMode)) {
                        XMPPService.login(this)
                    }

                } else {
                    val callManager: CallManager = appKodein().instance()

                    val type = data.getString("type")
                    // Call pushes without a type field are ignored.
                    if (type != null) {
                        val fromUser = data.getString("from_user")
                        // A missing room_id becomes an empty string, while from_user is passed on
                        // as it is, possibly null.
                        val roomId = data.getString("room_id") ?: ""
                        val callMessage = CallMapper.gcmToCallMessage(type, fromUser, roomId)
                        Log.i(TAG, "callMessage: $callMessage")
                        callManager.receiveCallMessage(callMessage)
                    }
                }

            }
            catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
}
