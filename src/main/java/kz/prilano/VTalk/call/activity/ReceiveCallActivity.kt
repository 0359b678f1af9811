package kz.prilano.VTalk.call.activity

import android.Manifest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.github.salomonbrys.kodein.instance

import kz.prilano.VTalk.CallDirection
import kz.prilano.VTalk.R
import kz.prilano.VTalk.ReceiveCallState
import kz.prilano.VTalk.base.BaseActivity
import kz.prilano.VTalk.base.permissions.PermHelper
import kz.prilano.VTalk.call.CALL_SHOW_TIMEOUT
import kz.prilano.VTalk.call.model.event.AcceptCallEvent
import kz.prilano.VTalk.repo.ContactManager
import kz.prilano.VTalk.utils.Utils
import kz.prilano.VTalk.utils.registerEventBus
import kz.prilano.VTalk.utils.setAudioStreamCompat
import kz.prilano.VTalk.utils.unregisterEventBus
import kz.prilano.call.call.CallManager
import kz.prilano.call.call.NotificationApi
import kz.prilano.call.call.model.event.DismissCallEvent
import kz.prilano.call.call.model.notification.NIReceiveCall
import kz.prilano.call.utils.PhoneUtils

/**
 * Incoming call screen, opened by CallManager with the caller ("user") and the room ("packetId").
 * It rings until the slider is moved to accept or reject, the caller hangs up, or
 * CALL_SHOW_TIMEOUT passes. The notification's accept and reject buttons act the same way.
 */
class ReceiveCallActivity : BaseActivity(), ImageTouchSlider.OnImageSliderChangedListener {

    private lateinit var user: String

    private var packetId: String? = null

    private var mediaPlayer: MediaPlayer? = null

    private val callManager: CallManager by injector.instance()

    private val contactManager: ContactManager by injector.instance()

    private val dismissHandler by lazy { Handler(mainLooper) }

    private val dismissRunnable = Runnable { close() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shown over the lock screen and wakes the display, as a phone's own call screen does.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.receive_call)

        user = intent.getStringExtra("user") ?: ""
        packetId = intent.getStringExtra("packetId")
        if (user.isEmpty() || packetId == null) {
            finish()
            return
        }

        val contactItem = contactManager.getContactItemOrEmpty(user)
        findViewById<TextView>(R.id.nameText).text = contactItem.name
        findViewById<TextView>(R.id.phoneText).text = PhoneUtils.formatPhone(contactItem.phoneNumber)
        findViewById<TextView>(R.id.appName).visibility = View.GONE
        findViewById<TextView>(R.id.statusText).text = "Входящий вызов"
        Utils.loadAvatar(
                findViewById<TextView>(R.id.letter),
                findViewById<ImageView>(R.id.imageViewBitmap),
                contactItem,
                contactManager.getmMemoryCache())
        findViewById<ImageTouchSlider>(R.id.imageTouchSlider).setOnImageSliderChangedListener(this)

        registerEventBus()
        NotificationApi.sendNotification(this, NIReceiveCall(this, user), true)
        // Marks the line busy, so a second incoming call is rejected as busy meanwhile.
        callManager.callInProgress = true
        callManager.receiveCallState = ReceiveCallState.askShowed
        dismissHandler.postDelayed(dismissRunnable, CALL_SHOW_TIMEOUT)
        startPlay()
    }

    /**
     * The call screen needs the microphone; without it the call is not accepted and keeps ringing.
     */
    override fun onAccept() {
        requestPermission(Manifest.permission.RECORD_AUDIO, object : PermHelper(0) {
            override fun resultSuccess() {
                stopPlay()
                NotificationApi.cancelNotification(this@ReceiveCallActivity, NIReceiveCall(this@ReceiveCallActivity))
                callManager.callAccept(user)
                finish()
                startActivity(ConnectActivity.getLaunchIntent(this@ReceiveCallActivity, user, packetId, CallDirection.incoming))
            }
        })
    }

    override fun onReject() {
        callManager.callDismiss(user)
        close()
    }

    override fun onBackPressed() {
        onReject()
    }

    private fun close() {
        callManager.callInProgress = false
        NotificationApi.cancelNotification(this, NIReceiveCall(this))
        finish()
    }

    private fun startPlay() {
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setAudioStreamCompat(AudioManager.STREAM_RING)
        mediaPlayer?.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        mediaPlayer?.prepare()
        mediaPlayer?.isLooping = true
        mediaPlayer?.start()
    }

    private fun stopPlay() {
        mediaPlayer?.stop()
        mediaPlayer?.reset()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterEventBus()
        dismissHandler.removeCallbacks(dismissRunnable)
        stopPlay()
    }

    /**
     * The caller hung up, or the notification's reject button was used (it already told the
     * caller).
     */
    fun onEventMainThread(event: DismissCallEvent) {
        if (event.user != user) return
        close()
    }

    /**
     * Posted by the notification's accept button.
     */
    fun onEventMainThread(event: AcceptCallEvent) {
        if (event.user != user) return
        onAccept()
    }
}
