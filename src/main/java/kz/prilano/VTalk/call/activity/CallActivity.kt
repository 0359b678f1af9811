/*
 * Runs one call screen. onCreate reads the call settings from the launching intent, picks a
 * signaling client, asks it to join the room and builds the peer connection factory. Signaling
 * events and peer-connection events come in through the two implemented interfaces and are posted
 * to the UI thread. There they create the peer connection and exchange the offer or answer SDP and
 * the ICE candidates. When ICE connects, the looping ringback stops and a one-second duration
 * ticker starts. A dismiss timer finishes the screen if nothing has connected by then. disconnect
 * is the shared teardown: it closes and nulls each client, so repeated calls from hang-up, remote
 * close, errors and onDestroy do no extra work.
 */
package kz.prilano.VTalk.call.activity

import android.app.Activity
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.github.salomonbrys.kodein.instance

import kz.prilano.VTalk.CallDirection
import kz.prilano.VTalk.R
import kz.prilano.VTalk.base.BaseActivity
import kz.prilano.VTalk.call.CALL_SHOW_TIMEOUT
import kz.prilano.VTalk.core.ContactItem
import kz.prilano.VTalk.core.CustomView.CircleImageView
import kz.prilano.VTalk.core.Events.LoadUserEvent
import kz.prilano.VTalk.repo.ContactManager
import kz.prilano.VTalk.service.XMPPService
import kz.prilano.VTalk.utils.registerEventBus
import kz.prilano.VTalk.utils.setAudioStreamCompat
import kz.prilano.VTalk.utils.toDuration
import kz.prilano.VTalk.utils.unregisterEventBus
import kz.prilano.VTalk.utils.Utils
import kz.prilano.call.call.CallManager
import kz.prilano.call.call.NotificationApi
import kz.prilano.call.call.ProximityWakelockManager
import kz.prilano.call.call.VibrateUtils
import kz.prilano.call.call.model.event.DismissCallEvent
import kz.prilano.call.call.model.notification.NICallInProgress
import kz.prilano.call.utils.logd
import kz.prilano.call.utils.PhoneUtils

import org.appspot.apprtc.AppRTCAudioManager
import org.appspot.apprtc.AppRTCClient
import org.appspot.apprtc.AppRTCClient.SignalingParameters
import org.appspot.apprtc.DirectRTCClient
import org.appspot.apprtc.PeerConnectionClient
import org.appspot.apprtc.PeerConnectionClient.PeerConnectionParameters
import org.appspot.apprtc.UnhandledExceptionHandler
import org.appspot.apprtc.WebSocketRTCClient
import org.appspot.apprtc.util.LooperExecutor
import org.webrtc.Camera2Enumerator
import org.webrtc.IceCandidate
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import org.webrtc.StatsReport

/**
 * Activity for peer connection call setup, call waiting
 * and call view.
 */
class CallActivity : BaseActivity(), AppRTCClient.SignalingEvents,
        PeerConnectionClient.PeerConnectionEvents {

    /**
     * Posts durationRunnable on the main looper. It stays null until onCreate reaches the handler
     * setup, so the ?. calls on it do nothing after an early return.
     */
    private var durationHandler: Handler? = null
    /**
     * Shows the seconds elapsed since connectTime. It re-posts itself every 1000 ms until
     * onDestroy removes it.
     */
    private lateinit var durationRunnable: Runnable
    /**
     * Peer user id from the "user" extra. It keys the ongoing-call notification, the contact
     * lookup, callManager.callDismiss and the matching of DismissCallEvent.
     */
    private var nUser: String? = null
    /**
     * Looping ringback, created only for outgoing calls. stopPlay releases it and sets it back to
     * null.
     */
    private var mediaPlayer: MediaPlayer? = null

    private var peerConnectionClient: PeerConnectionClient? = null
    private var appRtcClient: AppRTCClient? = null
    /**
     * Filled in by onConnectedToRoomInternal. Its initiator flag decides whether local SDP goes
     * out as an offer or an answer, and whether a remote description triggers an answer.
     */
    private var signalingParameters: SignalingParameters? = null
    /**
     * Created in startCall, switched between earpiece and speaker by toggleLoud, and closed and
     * nulled in disconnect.
     */
    private var audioManager: AppRTCAudioManager? = null
    /**
     * True between onResume and onPause, and cleared by disconnect. disconnectWithErrorMessage
     * reads it to choose between a toast and a log line.
     */
    private var activityRunning: Boolean = false
    /**
     * Together with isError, this picks RESULT_OK or RESULT_CANCELED when disconnect sets the
     * activity result.
     */
    private var iceConnected: Boolean = false
    /**
     * Set once by reportError, so only the first error starts teardown. callConnected also checks
     * it before enabling stats.
     */
    private var isError: Boolean = false
    /**
     * Set in startCall. It is the base for the delay values logged at each signaling step.
     */
    private var callStartedTimeMs: Long = 0
    private var micEnabled = true
    /**
     * Stays zero until callConnected runs. The dismiss timer treats zero as never connected, and
     * the ticker subtracts this value from the current time. For example, 65000 ms after
     * connecting the ticker shows toDuration(65).
     */
    private var connectTime: Long = 0
    private var peerConnectionParameters: PeerConnectionParameters? = null
    private var roomConnectionParameters: AppRTCClient.RoomConnectionParameters? = null
    /**
     * Holds dismissRunnable, which is posted once for CALL_SHOW_TIMEOUT ms and removed in
     * onDestroy.
     */
    private var dismissHandler: Handler? = null
    private lateinit var dismissRunnable: Runnable

    /**
     * These three are delegated to the injector, so each one is looked up when first used rather
     * than at construction.
     */
    private val proximityWakelockManager: ProximityWakelockManager by injector.instance()
    private val callManager: CallManager by injector.instance()
    private val contactManager: ContactManager by injector.instance()

    /**
     * Each failed check (a missing permission, no data URI, an empty room id, or startCall
     * returning false) finishes the activity and returns before the timers, event bus, proximity
     * manager and button listeners are set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set window styles for fullscreen-window size. Needs to be done before
        // adding content.
        Thread.setDefaultUncaughtExceptionHandler(UnhandledExceptionHandler(this))
        // This is read first because later steps need it: the notification, the contact lookup and
        // disconnect's callDismiss all use it.
        nUser = intent.getStringExtra("user")
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // These flags let the call screen appear over the lock screen, turn the display on and
        // keep it on for the whole call.
        window.addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        // Hides the status and navigation bars. With immersive sticky, a swipe shows them only
        // briefly.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        setContentView(R.layout.activity_call)

        // Both are reset so that onIceConnected and onConnectedToRoomInternal set them fresh for
        // this call.
        iceConnected = false
        signalingParameters = null

        // Check for mandatory permissions.
        for (permission in MANDATORY_PERMISSIONS) {
            // The loop stops at the first permission that is not granted. RESULT_CANCELED tells
            // the caller that no call took place.
            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                logd(this, "Permission $permission is not granted")
                setResult(Activity.RESULT_CANCELED)
                finish()
                return
            }
        }

        // Get Intent parameters.
        val intent = intent
        // The data URI is the room URL that is later handed to RoomConnectionParameters.
        val roomUri = intent.data
        if (roomUri == null) {
            logd(this, getString(R.string.missing_url))
            Log.e(TAG, "Didn't get any URL in intent!")
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        val loopback = intent.getBooleanExtra(EXTRA_LOOPBACK, false)
        val tracing = intent.getBooleanExtra(EXTRA_TRACING, false)

        val roomId = intent.getStringExtra(EXTRA_ROOMID)
        // A room id that is present but empty is rejected in the same way as a missing one.
        if (roomId == null || roomId.isEmpty()) {
            logd(this, getString(R.string.missing_url))
            Log.e(TAG, "Incorrect room ID in intent!")
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        // Camera2 is used only if the device supports it and the extra is not set to false. The
        // extra defaults to true.
        val useCamera2 = (Camera2Enumerator.isSupported() && intent.getBooleanExtra(EXTRA_CAMERA2, true))

        val captureToTexture = intent.getBooleanExtra(EXTRA_CAPTURETOTEXTURE_ENABLED, false)

        // Get video resolution from the intent.
        var videoWidth = intent.getIntExtra(EXTRA_VIDEO_WIDTH, 0)
        var videoHeight = intent.getIntExtra(EXTRA_VIDEO_HEIGHT, 0)

        // Get camera fps from the intent.
        var cameraFps = intent.getIntExtra(EXTRA_VIDEO_FPS, 0)

        // Get video start bitrate.
        var videoStartBitrate = intent.getIntExtra(EXTRA_VIDEO_BITRATE, 0)

        // getStringExtra returns null when a codec extra is absent. That null is passed into
        // PeerConnectionParameters as it is, just like the audio codec below.
        val videoCodec = intent.getStringExtra(EXTRA_VIDEOCODEC)
        val hwCodecAcceleration = intent.getBooleanExtra(EXTRA_HWCODEC_ENABLED, true)
        val noAudioProcessing = intent.getBooleanExtra(EXTRA_NOAUDIOPROCESSING_ENABLED, false)
        val aecDump = intent.getBooleanExtra(EXTRA_AECDUMP_ENABLED, false)
        val useOpenSLES = intent.getBooleanExtra(EXTRA_OPENSLES_ENABLED, false)
        val disableBuiltInAEC = intent.getBooleanExtra(EXTRA_DISABLE_BUILT_IN_AEC, false)
        val disableBuiltInAGC = intent.getBooleanExtra(EXTRA_DISABLE_BUILT_IN_AGC, false)
        val disableBuiltInNS = intent.getBooleanExtra(EXTRA_DISABLE_BUILT_IN_NS, false)
        val enableLevelControl = intent.getBooleanExtra(EXTRA_ENABLE_LEVEL_CONTROL, false)

        // Create peer connection parameters.
        peerConnectionParameters = PeerConnectionParameters(
                intent.getBooleanExtra(EXTRA_VIDEO_CALL, true),
                loopback,
                tracing,
                useCamera2,
                videoWidth,
                videoHeight,
                cameraFps,
                videoStartBitrate,
                videoCodec,
                hwCodecAcceleration,
                captureToTexture,
                intent.getIntExtra(EXTRA_AUDIO_BITRATE, 0),
                intent.getStringExtra(EXTRA_AUDIOCODEC),
                noAudioProcessing,
                aecDump,
                useOpenSLES,
                disableBuiltInAEC,
                disableBuiltInAGC,
                disableBuiltInNS,
                enableLevelControl)

        // Loopback always uses the WebSocket client. Otherwise, a room id that fully matches
        // DirectRTCClient.IP_PATTERN selects the direct client, and any other room id uses
        // WebSocket.
        if (loopback || !DirectRTCClient.IP_PATTERN.matcher(roomId).matches()) {
            appRtcClient = WebSocketRTCClient(this, LooperExecutor())
        } else {
            Log.i(TAG, "Using DirectRTCClient because room name looks like an IP.")
            appRtcClient = DirectRTCClient(this)
        }

        // The room URL, room id and loopback flag must be set before startCall, because startCall
        // dereferences them with !!.
        roomConnectionParameters = AppRTCClient.RoomConnectionParameters(roomUri.toString(), roomId, loopback)
        // False means either no signaling client exists or the audio manager's init threw
        // AssertionError. In both cases the screen closes before a peer connection factory is
        // made.
        val succ = startCall()
        if (!succ) {
            Toast.makeText(this, "Calls not support at this moment", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The factory is built after the room join has been requested. Peer connection creation
        // itself waits for onConnectedToRoom.
        peerConnectionClient = PeerConnectionClient.getInstance()
        if (loopback) {
            val options = PeerConnectionFactory.Options()
            // A network ignore mask of 0 excludes no network adapter types, so loopback can use
            // every interface.
            options.networkIgnoreMask = 0
            peerConnectionClient!!.setPeerConnectionFactoryOptions(options)
        }
        peerConnectionClient!!.createPeerConnectionFactory(
                this, peerConnectionParameters, this)

        // Posts an ongoing-call notification. onDestroy cancels it using an equivalent
        // NICallInProgress for the same user.
        NotificationApi.sendNotification(this, NICallInProgress(this, nUser), true)
        // If the contact is not known yet, XMPPService.loadUser asks for it. The empty item is
        // shown for now, and the later LoadUserEvent redraws the views.
        val contactItem = contactManager.getContactItemOrEmpty(nUser!!)
        if (contactItem.isEmpty) {
            XMPPService.loadUser(this, nUser)
        }
        showUserData(contactItem)
        findViewById<TextView>(R.id.statusText).text = "Звонок"

        // A missing extra counts as incoming. Only an outgoing call plays the ringback, which
        // callConnected or onDestroy stops.
        val callDirectionOrdinal = intent.getIntExtra("callDirection", CallDirection.incoming.ordinal)
        if (CallDirection.values()[callDirectionOrdinal] == CallDirection.outgoing) {
            startPlay()
        }

        // The connecting text stays until callConnected posts the ticker, which replaces it one
        // second later.
        findViewById<TextView>(R.id.durationText).visibility = View.VISIBLE
        findViewById<TextView>(R.id.durationText).text = "Соединение..."
        durationRunnable = object : Runnable {
            override fun run() {
                // Integer division drops the milliseconds. For example, 9999 ms since connect
                // shows 9 seconds.
                val time = ((System.currentTimeMillis() - connectTime) / 1000).toInt()
                findViewById<TextView>(R.id.durationText).text = time.toDuration()
                durationHandler?.postDelayed(this, 1000)
            }

        }
        durationHandler = Handler(mainLooper)
        dismissHandler = Handler(mainLooper)
        dismissRunnable = object : Runnable {
            override fun run() {
                // A non-zero connectTime means ICE connected at some point, and then the timeout
                // does nothing.
                if (connectTime == 0L) {
                    Toast.makeText(this@CallActivity, "Call not connected", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
        // The timer starts only after every early exit has passed. onDestroy removes it if the
        // screen closes first.
        dismissHandler?.postDelayed(dismissRunnable, CALL_SHOW_TIMEOUT)
        // This registration makes the two onEventMainThread handlers receive events. onDestroy
        // unregisters it.
        registerEventBus(this)
        // Started here and stopped in onDestroy, so it is active only while the call screen
        // exists.
        proximityWakelockManager.start()

        // The end button goes through disconnect, which closes the clients and finishes the
        // activity.
        findViewById<ImageView>(R.id.callEndButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                callHangUp()
            }
        })
        findViewById<FrameLayout>(R.id.muteButtonLay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                toggleMic()
            }
        })
        findViewById<FrameLayout>(R.id.loudButtonLay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                toggleLoud()
            }
        })
    }

    /**
     * Called from onCreate with the cached contact or the empty one, and again whenever a
     * LoadUserEvent arrives.
     */
    @Suppress("DEPRECATION")
    private fun showUserData(contactItem: ContactItem) {
        findViewById<TextView>(R.id.nameText).text = contactItem.name
        findViewById<TextView>(R.id.phoneText).text = PhoneUtils.formatPhone(contactItem.phoneNumber)
        // Hands the avatar loading to Utils.loadAvatar, together with the letter view, the image
        // view and the contact manager's memory cache.
        Utils.loadAvatar(findViewById<TextView>(R.id.letter), findViewById<CircleImageView>(R.id.imageViewBitmap),
                contactItem, contactManager.getmMemoryCache())
    }

    /**
     * The video source is stopped while the screen is not visible and restarted in onResume. Both
     * steps are skipped if the peer connection client is already gone.
     */
    override fun onPause() {
        logd(this, "onPause")
        super.onPause()
        activityRunning = false
        peerConnectionClient?.stopVideoSource()
    }

    override fun onResume() {
        logd(this, "onResume")
        super.onResume()
        activityRunning = true
        peerConnectionClient?.startVideoSource()
    }

    /**
     * disconnect runs first. It nulls the clients, so its own finish() and any earlier hang-up
     * leave nothing more to close. The ringback, timers, event bus and proximity manager are then
     * released.
     */
    override fun onDestroy() {
        disconnect()
        activityRunning = false
        super.onDestroy()
        NotificationApi.cancelNotification(this, NICallInProgress(this, nUser))
        stopPlay()
        durationHandler?.removeCallbacks(durationRunnable)
        dismissHandler?.removeCallbacks(dismissRunnable)
        unregisterEventBus(this)
        proximityWakelockManager.stop()
    }

    /**
     * super finishes the activity, and callHangUp then tears the call down.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        callHangUp()
    }

    /**
     * Every path that finishes the screen passes through here, including early returns and
     * DismissCallEvent. That clears callManager.callInProgress.
     */
    override fun finish() {
        super.finish()
        callManager.callInProgress = false
    }

    /**
     * Plays the bundled ringback on the voice-call stream in a loop. The descriptor can be closed
     * right after setDataSource, and prepare() runs synchronously before start().
     */
    private fun startPlay() {
        val fd = resources.openRawResourceFd(R.raw.long_call)
        mediaPlayer = MediaPlayer()
        mediaPlayer?.let {
            it.setAudioStreamCompat(AudioManager.STREAM_VOICE_CALL)
        }


        mediaPlayer?.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
        fd.close()
        mediaPlayer?.prepare()
        mediaPlayer?.isLooping = true
        mediaPlayer?.start()
    }

    /**
     * Does nothing when no player exists. This lets callConnected and onDestroy both call it
     * without checking first.
     */
    private fun stopPlay() {
        mediaPlayer?.stop()
        mediaPlayer?.reset()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun callHangUp() {
        disconnect()
    }

    /**
     * The mic state flips only while a peer connection client exists. The button is shown as
     * selected when the mic is muted.
     */
    private fun toggleMic(): Boolean {
        if (peerConnectionClient != null) {
            micEnabled = !micEnabled
            peerConnectionClient!!.setAudioEnabled(micEnabled)
        }
        findViewById<ImageView>(R.id.muteButton).isSelected = !micEnabled
        return micEnabled
    }

    /**
     * Only an earpiece selection switches to speaker. Any other device, and a null manager, takes
     * the earpiece branch. With a null manager, the setAudioDevice call is skipped and only the
     * button is deselected.
     */
    private fun toggleLoud() {
        if (audioManager?.selectedAudioDevice == AppRTCAudioManager.AudioDevice.EARPIECE) {
            audioManager?.setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE)
            findViewById<ImageView>(R.id.loudButton).isSelected = true
        } else {
            audioManager?.setAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE)
            findViewById<ImageView>(R.id.loudButton).isSelected = false
        }
    }

    /**
     * Records the start time, requests the room join and sets up the audio manager, in that order.
     * It returns false if no client exists or if the audio manager's init fails.
     */
    private fun startCall(): Boolean {
        if (appRtcClient == null) {
            Log.e(TAG, "AppRTC client is not allocated for a call.")
            return false
        }
        callStartedTimeMs = System.currentTimeMillis()
        // Start room connection.
        logd(this, getString(R.string.connecting_to,
                roomConnectionParameters!!.roomUrl))
        // The join result comes back asynchronously through onConnectedToRoom or onChannelError.
        appRtcClient!!.connectToRoom(roomConnectionParameters)
        // Create an audio manager that will take care of audio routing,
        // audio modes, audio device enumeration etc.
        audioManager = AppRTCAudioManager.create(this, null)
        Log.d(TAG, "Initializing the audio manager...")
        try {
            // An AssertionError from init is caught and turned into false. onCreate then shows a
            // toast and finishes.
            audioManager!!.init()
        } catch (ex: AssertionError) {
            ex.printStackTrace()
            return false
        }
        return true
    }

    // Should be called from UI thread
    private fun callConnected() {
        // Setting connectTime first stops the pending dismiss timer from closing the screen. The
        // ticker's first update comes 1000 ms later.
        connectTime = System.currentTimeMillis()
        durationHandler?.postDelayed(durationRunnable, 1000)
        stopPlay()
        VibrateUtils.vibrate(this)
        val delta = System.currentTimeMillis() - callStartedTimeMs
        Log.i(TAG, "Call connected: delay=" + delta + "ms")
        // The timer, ringback stop and vibration still happen in a closed or error state. Only the
        // stats callback is skipped.
        if (peerConnectionClient == null || isError) {
            Log.w(TAG, "Call is connected in closed or error state")
            return
        }
        // Enable statistics callback.
        peerConnectionClient!!.enableStatsEvents(true, STAT_CALLBACK_PERIOD)
    }

    /**
     * Safe to repeat: each client is closed only while it is non-null and then set to null.
     * Vibration and callManager.callDismiss therefore happen only on the first call that still has
     * a signaling client.
     */
    private fun disconnect() {
        activityRunning = false
        if (appRtcClient != null) {
            appRtcClient!!.disconnectFromRoom()
            appRtcClient = null
            VibrateUtils.vibrate(this)
            callManager.callDismiss(nUser!!)
        }
        if (peerConnectionClient != null) {
            peerConnectionClient!!.close()
            peerConnectionClient = null
        }
        if (audioManager != null) {
            audioManager!!.close()
            audioManager = null
        }
        // RESULT_OK only if ICE was connected and no error was reported. Otherwise, for example
        // after onIceDisconnected, the result is RESULT_CANCELED.
        if (iceConnected && !isError) {
            setResult(Activity.RESULT_OK)
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }

    /**
     * Both branches tear down the call. A visible activity shows the message as a toast, and a
     * background one only logs it.
     */
    private fun disconnectWithErrorMessage(errorMessage: String) {
        if (!activityRunning) {
            Log.e(TAG, "Critical error: $errorMessage")
            disconnect()
        } else {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
            disconnect()
        }
    }

    /**
     * Callable from any thread. Checking and setting isError on the UI thread means that errors
     * from both the signaling and peer connection sides cause only one teardown.
     */
    private fun reportError(description: String) {
        runOnUiThread {
            if (!isError) {
                isError = true
                disconnectWithErrorMessage(description)
            }
        }
    }

    /**
     * Creates the peer connection from the room's signaling parameters. The initiator then creates
     * an offer, while the other side applies any offer already in the room and answers it.
     */
    private fun onConnectedToRoomInternal(params: SignalingParameters) {
        val delta = System.currentTimeMillis() - callStartedTimeMs

        signalingParameters = params
        logd(this, "Creating peer connection, delay=" + delta + "ms")

        peerConnectionClient!!.createPeerConnection(null, null, null, signalingParameters)

        if (signalingParameters!!.initiator) {
            logd(this, "Creating OFFER...")
            // Create offer. Offer SDP will be sent to answering client in
            // PeerConnectionEvents.onLocalDescription event.
            peerConnectionClient!!.createOffer()
        } else {
            // If the room had no offer yet, the answer is created later in onRemoteDescription.
            if (params.offerSdp != null) {
                peerConnectionClient!!.setRemoteDescription(params.offerSdp)
                logd(this, "Creating ANSWER...")
                // Create answer. Answer SDP will be sent to offering client in
                // PeerConnectionEvents.onLocalDescription event.
                peerConnectionClient!!.createAnswer()
            }
            // These are candidates that already came with the room parameters, so they are added
            // right after the remote description.
            if (params.iceCandidates != null) {
                // Add remote ICE candidates from room.
                for (iceCandidate in params.iceCandidates) {
                    peerConnectionClient!!.addRemoteIceCandidate(iceCandidate)
                }
            }
        }
    }

    // -----Implementation of AppRTCClient.SignalingEvents ---------------
    // Callbacks are routed to the UI thread.
    override fun onConnectedToRoom(params: AppRTCClient.SignalingParameters) {
        // The signaling client calls this off the UI thread, so the work is posted to it.
        runOnUiThread { onConnectedToRoomInternal(params) }
    }

    override fun onRemoteDescription(sdp: SessionDescription) {
        // The delay is measured on the calling thread, before the post, so it leaves out the time
        // spent waiting in the UI queue.
        val delta = System.currentTimeMillis() - callStartedTimeMs
        runOnUiThread {
            // A description that arrives after disconnect, or before the peer connection exists,
            // is logged and dropped.
            if (peerConnectionClient == null) {
                Log.e(TAG, "Received remote SDP for non-initilized peer connection.")
                return@runOnUiThread
            }
            logd(this@CallActivity, "Received remote " + sdp.type + ", delay=" + delta + "ms")
            peerConnectionClient!!.setRemoteDescription(sdp)
            // Only the answering side responds with createAnswer. The initiator just applies the
            // remote answer.
            if (!signalingParameters!!.initiator) {
                logd(this@CallActivity, "Creating ANSWER...")
                // Create answer. Answer SDP will be sent to offering client in
                // PeerConnectionEvents.onLocalDescription event.
                peerConnectionClient!!.createAnswer()
            }
        }
    }

    /**
     * Remote ICE candidates go to the peer connection, or are dropped with a log line if it is
     * gone.
     */
    override fun onRemoteIceCandidate(candidate: IceCandidate) {
        runOnUiThread {
            if (peerConnectionClient == null) {
                Log.e(TAG, "Received ICE candidate for a non-initialized peer connection.")
                return@runOnUiThread
            }
            peerConnectionClient!!.addRemoteIceCandidate(candidate)
        }
    }

    override fun onRemoteIceCandidatesRemoved(candidates: Array<IceCandidate>) {
        runOnUiThread {
            if (peerConnectionClient == null) {
                Log.e(TAG, "Received ICE candidate removals for a non-initialized peer connection.")
                return@runOnUiThread
            }
            peerConnectionClient!!.removeRemoteIceCandidates(candidates)
        }
    }

    /**
     * A remote close is handled as a normal teardown. isError stays false, and the result depends
     * on iceConnected.
     */
    override fun onChannelClose() {
        runOnUiThread {
            logd(this@CallActivity, "Remote end hung up; dropping PeerConnection")
            disconnect()
        }
    }

    /**
     * Signaling errors and peer connection errors both go through reportError, so the first one to
     * arrive tears the call down.
     */
    override fun onChannelError(description: String) {
        reportError(description)
    }

    // -----Implementation of PeerConnectionClient.PeerConnectionEvents.---------
    // Send local peer connection SDP and ICE candidates to remote party.
    // Callbacks are routed to the UI thread.
    override fun onLocalDescription(sdp: SessionDescription) {
        // The initiator sends its local SDP as an offer and the other side as an answer. Once
        // disconnect has nulled appRtcClient, the description is dropped.
        val delta = System.currentTimeMillis() - callStartedTimeMs
        runOnUiThread {
            if (appRtcClient != null) {
                logd(this@CallActivity, "Sending " + sdp.type + ", delay=" + delta + "ms")
                if (signalingParameters!!.initiator) {
                    appRtcClient!!.sendOfferSdp(sdp)
                } else {
                    appRtcClient!!.sendAnswerSdp(sdp)
                }
            }
        }
    }

    /**
     * Local candidates are sent through signaling only while the client exists.
     */
    override fun onIceCandidate(candidate: IceCandidate) {
        runOnUiThread {
            if (appRtcClient != null) {
                appRtcClient!!.sendLocalIceCandidate(candidate)
            }
        }
    }

    override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {
        runOnUiThread {
            if (appRtcClient != null) {
                appRtcClient!!.sendLocalIceCandidateRemovals(candidates)
            }
        }
    }

    /**
     * The ICE connection marks the call as connected. That sets connectTime, stops the ringback
     * and starts the ticker.
     */
    override fun onIceConnected() {
        val delta = System.currentTimeMillis() - callStartedTimeMs
        runOnUiThread {
            logd(this@CallActivity, "ICE connected, delay=" + delta + "ms")
            iceConnected = true
            callConnected()
        }
    }

    /**
     * Clearing iceConnected before disconnect makes the activity result RESULT_CANCELED.
     */
    override fun onIceDisconnected() {
        runOnUiThread {
            logd(this@CallActivity, "ICE disconnected")
            iceConnected = false
            disconnect()
        }
    }

    override fun onPeerConnectionClosed() {}

    override fun onPeerConnectionStatsReady(reports: Array<StatsReport>) {}

    override fun onPeerConnectionError(description: String) {
        reportError(description)
    }

    /**
     * Only events for this call's user close the screen. The teardown runs afterwards in
     * onDestroy.
     */
    fun onEventMainThread(event: DismissCallEvent) {
        if (event.user == nUser) {
            finish()
        }
    }

    /**
     * Redraws the name, phone and avatar from the contact item that the event carries.
     */
    fun onEventMainThread(event: LoadUserEvent) {
        showUserData(event.contactItem)
    }

    companion object {
        /**
         * Intent extra keys that onCreate reads to fill PeerConnectionParameters and the room
         * settings. Their setters are private, so other code can only read them.
         */
        var EXTRA_ROOMID = "ROOMID"
            private set
        var EXTRA_LOOPBACK = "org.appspot.apprtc.LOOPBACK"
            private set
        var EXTRA_VIDEO_CALL = "org.appspot.apprtc.VIDEO_CALL"
            private set
        var EXTRA_CAMERA2 = "org.appspot.apprtc.CAMERA2"
            private set
        var EXTRA_VIDEO_WIDTH = "org.appspot.apprtc.VIDEO_WIDTH"
            private set
        var EXTRA_VIDEO_HEIGHT = "org.appspot.apprtc.VIDEO_HEIGHT"
            private set
        var EXTRA_VIDEO_FPS = "org.appspot.apprtc.VIDEO_FPS"
            private set
        var EXTRA_VIDEO_CAPTUREQUALITYSLIDER_ENABLED = "org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER"
            private set
        var EXTRA_VIDEO_BITRATE = "org.appspot.apprtc.VIDEO_BITRATE"
            private set
        var EXTRA_VIDEOCODEC = "org.appspot.apprtc.VIDEOCODEC"
            private set
        var EXTRA_HWCODEC_ENABLED = "org.appspot.apprtc.HWCODEC"
            private set
        var EXTRA_CAPTURETOTEXTURE_ENABLED = "org.appspot.apprtc.CAPTURETOTEXTURE"
            private set
        var EXTRA_AUDIO_BITRATE = "org.appspot.apprtc.AUDIO_BITRATE"
            private set
        var EXTRA_AUDIOCODEC = "org.appspot.apprtc.AUDIOCODEC"
            private set
        var EXTRA_NOAUDIOPROCESSING_ENABLED = "org.appspot.apprtc.NOAUDIOPROCESSING"
            private set
        var EXTRA_AECDUMP_ENABLED = "org.appspot.apprtc.AECDUMP"
            private set
        var EXTRA_OPENSLES_ENABLED = "org.appspot.apprtc.OPENSLES"
            private set
        var EXTRA_DISABLE_BUILT_IN_AEC = "org.appspot.apprtc.DISABLE_BUILT_IN_AEC"
            private set
        var EXTRA_DISABLE_BUILT_IN_AGC = "org.appspot.apprtc.DISABLE_BUILT_IN_AGC"
            private set
        var EXTRA_DISABLE_BUILT_IN_NS = "org.appspot.apprtc.DISABLE_BUILT_IN_NS"
            private set
        var EXTRA_ENABLE_LEVEL_CONTROL = "org.appspot.apprtc.ENABLE_LEVEL_CONTROL"
            private set
        var EXTRA_DISPLAY_HUD = "org.appspot.apprtc.DISPLAY_HUD"
            private set
        var EXTRA_TRACING = "org.appspot.apprtc.TRACING"
            private set
        var EXTRA_CMDLINE = "org.appspot.apprtc.CMDLINE"
            private set
        var EXTRA_RUNTIME = "RUNTIME"
            private set

        // List of mandatory application permissions.
        private val MANDATORY_PERMISSIONS = arrayOf(
                "android.permission.MODIFY_AUDIO_SETTINGS",
                "android.permission.RECORD_AUDIO",
                "android.permission.INTERNET")

        // Peer connection statistics callback period in ms.
        private var STAT_CALLBACK_PERIOD = 1000
    }
}
