package kz.prilano.VTalk.call.activity

import android.content.Context
import android.content.Intent
import android.net.Uri

import kz.prilano.VTalk.CallDirection
import kz.prilano.VTalk.core.BuildConstants

/**
 * Named after AppRTC's ConnectActivity, of which only the intent building is needed: it starts
 * CallActivity in the room packetId on the room server CALLS_URL, as an audio-only call.
 */
object ConnectActivity {

    fun getLaunchIntent(context: Context, user: String, packetId: String?, direction: CallDirection): Intent =
            Intent(context, CallActivity::class.java).apply {
                data = Uri.parse(BuildConstants.CALLS_URL)
                putExtra(CallActivity.EXTRA_ROOMID, packetId)
                putExtra("user", user)
                putExtra("callDirection", direction.ordinal)
                putExtra(CallActivity.EXTRA_VIDEO_CALL, false)
                putExtra(CallActivity.EXTRA_AUDIOCODEC, "OPUS")
                putExtra(CallActivity.EXTRA_VIDEOCODEC, "VP8")
            }
}
