/*
 * Runs the outgoing-call screen for one contact while waiting for an answer. It plays a looping
 * ringback tone and changes the tone and status text when the call turns out busy or unreachable.
 * onCreate reads the user and packetId extras, posts a notification and sets
 * callManager.callInProgress. It then schedules two main-looper timers: one that dismisses the
 * call after CALL_SHOW_TIMEOUT, and one that reports the opponent offline after CALL_SEND_TIMEOUT
 * unless a PongCallEvent cancels it first. Event-bus handlers filter by user, and an accept hands
 * the same packetId on to ConnectActivity; onDestroy unregisters the bus, clears both timers and
 * releases the player.
 */
package kz.prilano.VTalk.call.activity

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.github.salomonbrys.kodein.instance

import kz.prilano.VTalk.CallDirection
import kz.prilano.VTalk.R
import kz.prilano.VTalk.base.BaseActivity
import kz.prilano.VTalk.call.CALL_SEND_TIMEOUT
import kz.prilano.VTalk.call.CALL_SHOW_TIMEOUT
import kz.prilano.VTalk.call.model.event.AcceptCallEvent
import kz.prilano.VTalk.call.model.event.PongCallEvent
import kz.prilano.VTalk.core.ContactItem
import kz.prilano.VTalk.repo.ContactManager
import kz.prilano.VTalk.utils.postEvent
import kz.prilano.VTalk.utils.registerEventBus
import kz.prilano.VTalk.utils.setAudioStreamCompat
import kz.prilano.VTalk.utils.unregisterEventBus
import kz.prilano.VTalk.utils.Utils
import kz.prilano.call.call.CallManager
import kz.prilano.call.call.NotificationApi
import kz.prilano.call.call.ProximityWakelockManager
import kz.prilano.call.call.model.event.DismissCallEvent
import kz.prilano.call.call.model.notification.NISendCall
import kz.prilano.call.utils.PhoneUtils

class SendCallActivity : BaseActivity() {

    private lateinit var user: String

    /**
     * Only this extra is checked: without it the screen closes at once, and it is passed on
     * unchanged to ConnectActivity when the call is accepted.
     */
    private var packetId: String? = null

    private val imageViewBitmap: ImageView by lazy { findViewById<View>(R.id.imageViewBitmap) as ImageView }

    private lateinit var contactItem: ContactItem

    /**
     * Kept as fields because the event handlers must remove and repost these exact Runnable
     * instances; removeCallbacks matches by instance.
     */
    private lateinit var dismissRunnable: Runnable

    private lateinit var noPongRunnable: Runnable

    private var mediaPlayer: MediaPlayer? = null

    private val proximityWakelockManager: ProximityWakelockManager by injector.instance()

    private val callManager: CallManager by injector.instance()

    private val contactManager: ContactManager by injector.instance()

    private val dismissHandler by lazy { Handler(mainLooper) }

    private val noPongHandler by lazy { Handler(mainLooper) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.send_call)

        user = intent.getStringExtra(EXTRA_USER)
        packetId = intent.getStringExtra("packetId")
        // Returning here skips the timers and the player, so nothing is scheduled. onDestroy's
        // removeCallbacksAndMessages(null) and the null-safe stopPlay still work without them.
        if (packetId == null) {
            finish()
            return
        }

        contactItem = contactManager.getContactItemOrEmpty(user)

        // Set up UI components

        // On Hangup button clicked
        findViewById<ImageView>(R.id.cancelButton).setOnClickListener {
            NotificationApi.cancelNotification(this@SendCallActivity, NISendCall((this@SendCallActivity)))
            finish()
            callManager.callDismiss(user)
            callManager.callInProgress = false
        }

        registerEventBus()

        findViewById<TextView>(R.id.nameText).text = contactItem.name
        findViewById<TextView>(R.id.phoneText).text = PhoneUtils.formatPhone(contactItem.phoneNumber)

        // Hide app name
        findViewById<TextView>(R.id.appName).visibility = View.GONE
        findViewById<TextView>(R.id.statusText).text = "Вызов..."

        Utils.loadAvatar(
                findViewById<TextView>(R.id.letter),
                imageViewBitmap,
                contactItem,
                contactManager.getmMemoryCache())

        NotificationApi.sendNotification(this, NISendCall(this, user), true)
        callManager.callInProgress = true

        dismissRunnable = Runnable {
            callManager.callDismiss(user)
            callManager.callInProgress = false
            NotificationApi.cancelNotification(this@SendCallActivity, NISendCall((this@SendCallActivity)))
            finish()
        }

        // Overall ring timeout: if no accept or dismiss arrives first, the call is ended the same
        // way as a hangup.
        dismissHandler.postDelayed(dismissRunnable, CALL_SHOW_TIMEOUT)

        // No pong from the opponent in time: report the opponent as offline
        noPongRunnable = Runnable {
            DismissCallEvent(user, false, true).postEvent()
        }

        noPongHandler.postDelayed(noPongRunnable, CALL_SEND_TIMEOUT)

        startPlay()

        proximityWakelockManager.start()
    }

    /**
     * Busy takes precedence over opponentOffline when choosing the clip. The descriptor is closed
     * right after setDataSource, prepare runs synchronously, and the clip loops until stopPlay.
     */
    private fun startPlay(busy: Boolean = false, opponentOffline: Boolean = false) {
        val afd = when {
            busy -> resources.openRawResourceFd(R.raw.short_call)
            opponentOffline -> resources.openRawResourceFd(R.raw.not_avaliable)
            else -> resources.openRawResourceFd(R.raw.long_call)
        }

        mediaPlayer = MediaPlayer()

        mediaPlayer?.setAudioStreamCompat(AudioManager.STREAM_VOICE_CALL)
        mediaPlayer?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
        afd.close()
        mediaPlayer?.prepare()
        mediaPlayer?.isLooping = true
        mediaPlayer?.start()
    }

    /**
     * The player is stopped, reset, released and nulled, so repeated calls do nothing and the next
     * startPlay builds a fresh player.
     */
    private fun stopPlay() {
        mediaPlayer?.stop()
        mediaPlayer?.reset()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterEventBus()
        dismissHandler.removeCallbacksAndMessages(null)
        noPongHandler.removeCallbacksAndMessages(null)
        stopPlay()
    }

    override fun onBackPressed() {
        super.onBackPressed()

        callManager.callDismiss(user)
        callManager.callInProgress = false
        NotificationApi.cancelNotification(this@SendCallActivity, NISendCall((this)))
    }

    /**
     * Every path that ends through finish also stops the proximity wakelock started in onCreate.
     */
    override fun finish() {
        proximityWakelockManager.stop()
        super.finish()
    }

    fun onEventMainThread(event: DismissCallEvent) {

        if (event.user != user) return

        // The busy tone replaces the ringback, and dismissal is cut to 5000 ms. The no-pong timer
        // is cancelled so a late offline report cannot override the busy state.
        if (event.busy) {
            stopPlay()
            startPlay(true)
            dismissHandler.removeCallbacks(dismissRunnable)
            dismissHandler.postDelayed(dismissRunnable, 5000)
            noPongHandler.removeCallbacks(noPongRunnable)
            findViewById<TextView>(R.id.statusText).text = "Номер занят"
        } else if (event.opponentOffline) {
            stopPlay()
            startPlay(opponentOffline = true)
            callManager.sendCallMissed(user)
            dismissHandler.removeCallbacks(dismissRunnable)
            dismissHandler.postDelayed(dismissRunnable, 5000)
            findViewById<TextView>(R.id.statusText).text = "Номер абонента недоступен"
        } else {
            NotificationApi.cancelNotification(this@SendCallActivity, NISendCall((this)))
            finish()
            callManager.callInProgress = false
        }
    }

    fun onEventMainThread(event: AcceptCallEvent) {

        if (event.user != user) return

        // Closing first and then starting ConnectActivity as an outgoing call with the same
        // packetId lets onDestroy tear down the timers and the ringback.
        finish()
        val intent = ConnectActivity.getLaunchIntent(this, user, packetId, CallDirection.outgoing)

        startActivity(intent)
    }

    fun onEventMainThread(event: PongCallEvent) {
        if (event.user != user) return

        // A pong shows the opponent is reachable, so only the offline check is cancelled; the
        // CALL_SHOW_TIMEOUT dismissal still applies.
        noPongHandler.removeCallbacks(noPongRunnable)
    }

    companion object {

        private val EXTRA_USER = "user"

        fun launch(context: Context, user: String, packetId: String) {
            // The extra keys here must match the ones read in onCreate, or the screen finishes
            // immediately.
            context.startActivity(Intent(context, SendCallActivity::class.java).apply {
                putExtra(EXTRA_USER, user)
                putExtra("packetId", packetId)
            })
        }
    }
}
