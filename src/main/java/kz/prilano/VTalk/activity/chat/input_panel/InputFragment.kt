/*
 * Drives the chat input panel: an emoji-capable text field, a send button whose selected state
 * decides whether sending is allowed, and attachment buttons that open either a bottom sheet or a
 * child fragment inside a bottom frame. Callbacks come from the host activity in onAttach. Panel
 * buttons go through navigate, which requests permissions, marks the icon, and calls showBottom;
 * showBottom hides the keyboard, grows the frame to the keyboard height and then swaps in the
 * child fragment. hideBottom clears the icons, removes the visible child fragment and collapses
 * the frame. Emoji picks collect in currentState and are passed to dataHelper on send, which then
 * refreshes the last-smile shortcut.
 */
package kz.prilano.VTalk.activity.chat.input_panel

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.cocosw.bottomsheet.BottomSheet
import com.rockerhieu.emojicon.EmojiMainFragment
import com.rockerhieu.emojicon.StickerFragment
import com.rockerhieu.emojicon.core.EmojiconEditText
import com.rockerhieu.emojicon.core.EmojiconGridFragment
import com.rockerhieu.emojicon.core.EmojiconTextView
import com.rockerhieu.emojicon.core.OnEmojiconBackspaceClickedListener
import com.rockerhieu.emojicon.emoji.Emojicon

import kz.prilano.VTalk.R
import kz.prilano.VTalk.activity.chat.model.OnInputChanged
import kz.prilano.VTalk.base.BaseActivity
import kz.prilano.VTalk.base.BaseFragment
import kz.prilano.VTalk.base.permissions.PermHelper
import kz.prilano.VTalk.core.Animation.DisplayNextView
import kz.prilano.VTalk.core.Animation.Flip3dAnimation
import kz.prilano.VTalk.core.ChatItem
import kz.prilano.VTalk.core.DefaultTextWatcher
import kz.prilano.VTalk.core.Log
import kz.prilano.VTalk.utils.Utils

import org.jetbrains.anko.onClick
import org.jetbrains.anko.textChangedListener

class InputFragment : BaseFragment(), SendCallback,
    OnEmojiconBackspaceClickedListener,
    EmojiconGridFragment.OnEmojiconClickedListener,
    StickerFragment.OnMemeClickListener {

    /**
     * Tag used both for log lines and as the source name of every analytics event sent here.
     */
    val TAG = Utils.getTag(this)

    /**
     * Each of these four callbacks is set only when the host activity implements the matching
     * interface, so each may stay null.
     */
    private var sendCallback: SendCallback? = null
    private var attachCallback: AttachCallback? = null
    private var inputCallback: OnInputChanged? = null
    private var inputPanelCallback: InputPanelCallback? = null
    private var activity: BaseActivity? = null

    private var fragmentDialogListener: FragmentDialogListener? = null

    /**
     * Reads and writes the text field directly, so it may only be used while the view exists;
     * before onViewCreated or after the view is destroyed, getView()!! throws.
     */
    var inputText: String
        get() = getView()!!.findViewById<EmojiconEditText>(R.id.input).text.toString()
        set(s) = getView()!!.findViewById<EmojiconEditText>(R.id.input).setText(s)

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host must be a BaseActivity; requestPermission on it is used by the camera and
        // navigate paths.
        activity = getActivity() as BaseActivity
        if (activity is SendCallback) {
            sendCallback = activity as SendCallback
        }
        if (activity is AttachCallback) {
            attachCallback = activity as AttachCallback
        }
        if (activity is OnInputChanged) {
            inputCallback = activity as OnInputChanged
        }
        if (activity is InputPanelCallback) {
            inputPanelCallback = activity as InputPanelCallback
        }

        // Unlike the callbacks above, this cast is unconditional, so the host must implement
        // FragmentDialogListener; showBottom reads keyboardHeight and calls onBottomShow on it.
        fragmentDialogListener = getActivity() as FragmentDialogListener
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.input_panel, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // One shared listener routes picture, smile, audio and geoposition clicks to navigate by
        // view id.
        val buttonClickListener = View.OnClickListener { navigate(it.id) }
        getView()!!.findViewById<FrameLayout>(R.id.input_pic).setOnClickListener(buttonClickListener)
        getView()!!.findViewById<FrameLayout>(R.id.input_smile).setOnClickListener(buttonClickListener)
        getView()!!.findViewById<FrameLayout>(R.id.input_audio).setOnClickListener(buttonClickListener)
        // The camera button asks for camera and storage permissions, then collapses the panel
        // before showing its own bottom sheet instead of a child fragment.
        getView()!!.findViewById<FrameLayout>(R.id.input_cam)
            .setOnClickListener {
                activity!!.requestPermission(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    object: PermHelper(1) {
                        override fun resultSuccess() {
                            // The sheet is built inside the collapsed callback, so it only appears
                            // after the bottom frame has finished hiding.
                            hideBottom(animate = true, collapsed = {
                                Utils.sendAnalytics(TAG, "Чат", "Вкладка камеры", "CameraTab")
                                BottomSheet.Builder(activity!!).sheet(R.menu.camera_menu).listener { _, which ->
                                    when (which) {
                                        R.id.photo -> {
                                            Utils.sendAnalytics(TAG, "Чат", "Снять фото", "Camera_Photo")
                                            // Both sheet items dereference attachCallback, so they
                                            // rely on the host implementing AttachCallback.
                                            attachCallback!!.attachPhoto()
                                        }
                                        R.id.video -> {
                                            Utils.sendAnalytics(TAG, "Чат", "Записать видео", "Camera_Video")
                                            attachCallback!!.attachVideo()
                                        }
                                    }
                                }.build().show()
                            })

                        }
                    })
            }
        // The contact button requests no permission; it only collapses the panel and then asks the
        // host to attach a contact.
        getView()!!.findViewById<FrameLayout>(R.id.input_contact)
            .setOnClickListener {
                hideBottom(true) {
                    attachCallback!!.attachContact()
                }
            }
        getView()!!.findViewById<FrameLayout>(R.id.input_geopos).setOnClickListener(buttonClickListener)

        getView()!!.findViewById<FrameLayout>(R.id.send).setOnClickListener {
            inputSended()
        }

        // The send button tracks whether the trimmed text is non-empty: "  " trims to length 0 and
        // deselects it, " a" selects it.
        getView()!!.findViewById<EmojiconEditText>(R.id.input).textChangedListener {
            // Because of firstRun, the first afterTextChanged call after registration is not
            // forwarded to inputCallback, although the send button is still updated.
            var firstRun = true
            afterTextChanged {
                val sendButton = getView()!!.findViewById<FrameLayout>(R.id.send)
                val text = getView()!!.findViewById<EmojiconEditText>(R.id.input).text.toString()
                // This selected flag is the gate that inputSended checks before sending.
                sendButton.setSelected(text.trim()
                    .length > 0)
                if(!firstRun) {
                    if (inputCallback != null) {
                        inputCallback!!.onInput(getView()!!.findViewById<EmojiconEditText>(R.id.input).text.toString())
                    }
                }
                firstRun = false
            }
        }

        // Touching the field collapses the bottom frame without animation; returning false lets
        // the EditText still handle the touch for focus, cursor and keyboard.
        getView()!!.findViewById<EmojiconEditText>(R.id.input).setOnTouchListener { view, motionEvent ->
            hideBottom(false) {

            }
            false
        }
        // Send-on-enter: when the preference is on and the new text ends in a newline, inputSended
        // runs. The newline is removed by its trim, so "hi\n" is sent as "hi".
        getView()!!.findViewById<EmojiconEditText>(R.id.input).addTextChangedListener(object : DefaultTextWatcher() {
            override fun onTextChanged(cs: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
                // onTextChanged runs before afterTextChanged, so the send button still reflects
                // the previous text: Enter after "hi" sends, Enter in an empty field does not.
                if (cs.length > 0 && cs.subSequence(cs.length - 1, cs.length).toString() == "\n" && preferences.isSendOnEnter) {
                    inputSended()
                }
            }
        })
        // The shortcut inserts whatever emoji it currently shows, exactly as if it had been picked
        // from the emoji grid.
        getView()!!.findViewById<EmojiconTextView>(R.id.input_last_smile).onClick {
            Utils.sendAnalytics(TAG, "Чат", "Клик по смайлу справа", "LastSmile")
            onEmojiconClicked(Emojicon(getView()!!.findViewById<EmojiconTextView>(R.id.input_last_smile).text.toString()))
        }
        // The shortcut shows the popular emoji from dataHelper, or else the default built from a
        // hex code point; inputSended repeats this after every send.
        val latestEmoji: CharSequence? = dataHelper.popularEmoji
        if (latestEmoji != null) {
            getView()!!.findViewById<EmojiconTextView>(R.id.input_last_smile).text = latestEmoji
        } else {
            val defEmoji = Emojicon.fromCodePoint(Integer.parseInt("1F60A", 16))
            getView()!!.findViewById<EmojiconTextView>(R.id.input_last_smile).text = defEmoji.emoji
        }

        // Tapping the reply header and the close button both delegate to the host through
        // InputPanelCallback, which must be implemented for these clicks.
        getView()!!.findViewById<LinearLayout>(R.id.additional_layout).setOnClickListener {
            inputPanelCallback!!.gotoReplyMessage()
        }

        getView()!!.findViewById<ImageView>(R.id.additional_button).setOnClickListener {
            inputPanelCallback!!.closeReplyMode()
        }
    }

    override fun onResume() {
        super.onResume()
        // Puts the cursor at the end of any existing text each time the fragment resumes.
        getView()!!.findViewById<EmojiconEditText>(R.id.input).setSelection(getView()!!.findViewById<EmojiconEditText>(R.id.input).text.length)
    }

    override fun send(chatItem: ChatItem) {
        // Forwards to the host; if the host does not implement SendCallback the item is dropped
        // silently.
        sendCallback?.send(chatItem)
    }

    override fun onEmojiconBackspaceClicked(v: View?) {
        // Backspace from the emoji keyboard deletes from the text field through the emoji library
        // helper.
        EmojiMainFragment.backspace(getView()!!.findViewById<EmojiconEditText>(R.id.input))
    }

    override fun onEmojiconClicked(emojicon: Emojicon) {
        Utils.sendAnalytics(TAG, "Выбор", "Смайл", "smile " + emojicon.emoji)
        EmojiMainFragment.input(getView()!!.findViewById<EmojiconEditText>(R.id.input), emojicon)
        // Each picked emoji is also recorded in currentState so inputSended can pass it to
        // dataHelper's popularity data.
        currentState.addEmoji(emojicon.emoji)
    }

    override fun onMemeClick(name: String?) {
        Utils.sendAnalytics(TAG, "Выбор", "Стикер", "sticker " + name)
        // A sticker is sent at once as a ChatItem of type 7 carrying its name, without going
        // through the text field.
        send(ChatItem(name, 7))
    }

    fun hideBottom() {
        hideBottom(animate = true) { }
    }

    /**
     * True only for VISIBLE; both GONE and INVISIBLE count as hidden.
     */
    val isBottomVisible: Boolean
        get() = getView()!!.findViewById<FrameLayout>(R.id.bottomFrame).visibility == View.VISIBLE

    /**
     * Fills the reply header with the sender's name and a type-based description of the quoted
     * message, flips the send icon to the reply icon, focuses the field and shows a preview for
     * file messages.
     */
    fun replyMode(chatItem: ChatItem) {
        val username = this.contactManager.getUserName(chatItem.getContactFromId())
        getView()!!.findViewById<TextView>(R.id.additional_header).text = username
        getView()!!.findViewById<TextView>(R.id.additional_text).text = Utils.getMessageTypeDesc(chatItem.getMessageType(), chatItem.getMessageText(), context)

        val draw = getView()!!.findViewById<ImageView>(R.id.replyButton)
        applyRotation(0f, 90f, true, draw)
        getView()!!.findViewById<EmojiconEditText>(R.id.input).setSelection(getView()!!.findViewById<EmojiconEditText>(R.id.input).text.length)
        getView()!!.findViewById<EmojiconEditText>(R.id.input).requestFocus()


        getView()!!.findViewById<LinearLayout>(R.id.additional_layout).visibility = View.VISIBLE

        // Message types 3 and 5 carry a previewable file
        if (chatItem.getMessageType() == 3 || chatItem.getMessageType() == 5) {
            getView()!!.findViewById<ImageView>(R.id.additional_preview).visibility = View.VISIBLE

            val file = Utils.getFileName(context, chatItem)
            Glide.with(context).load("file://" + file).asBitmap()
                .placeholder(R.drawable.empty_picture)
                .error(R.drawable.empty_picture).into(getView()!!.findViewById<ImageView>(R.id.additional_preview))
        } else {
            getView()!!.findViewById<ImageView>(R.id.additional_preview).visibility = View.GONE
        }
    }

    /**
     * Same icon flip and focus as replyMode but with the modify icon and no header.
     */
    fun modifyMode() {
        val draw = getView()!!.findViewById<ImageView>(R.id.modifyButton)
        applyRotation(0f, 90f, true, draw)
        getView()!!.findViewById<EmojiconEditText>(R.id.input).setSelection(getView()!!.findViewById<EmojiconEditText>(R.id.input).text.length)
        getView()!!.findViewById<EmojiconEditText>(R.id.input).requestFocus()

    }

    /**
     * Reverses the reply flip with mode false, so the animation runs on the reply icon, and hides
     * the header.
     */
    fun endReplyMode() {
        val draw = getView()!!.findViewById<ImageView>(R.id.replyButton)
        applyRotation(0f, -90f, false, draw)
        getView()!!.findViewById<LinearLayout>(R.id.additional_layout).visibility = View.GONE
    }

    fun endModifyMode() {
        val draw = getView()!!.findViewById<ImageView>(R.id.modifyButton)
        applyRotation(0f, -90f, false, draw)
    }

    private fun inputSended() {
        if (getView()!!.findViewById<FrameLayout>(R.id.send).isSelected) {
            Utils.sendAnalytics(TAG, "Чат", "Отправить сообщение", "Send")
            // The trim drops every char with code at or below a space, which covers the newline
            // added by send-on-enter.
            val text = getView()!!.findViewById<EmojiconEditText>(R.id.input).text.toString().trim { it <= ' ' }
            val ci = ChatItem(text, 1)
            // Emojis are passed on before the shortcut refresh so those just sent already count
            // toward the popular emoji.
            dataHelper.addEmojis(currentState.emojis)
            currentState.freeEmojis()

            val latestEmoji = dataHelper.popularEmoji
            if (latestEmoji != null) {
                getView()!!.findViewById<EmojiconTextView>(R.id.input_last_smile).text = latestEmoji
            } else {
                val defEmoji = Emojicon.fromCodePoint(Integer.parseInt("1F60A", 16))
                getView()!!.findViewById<EmojiconTextView>(R.id.input_last_smile).text = defEmoji.emoji
            }

            // The item is sent before the field is cleared; clearing then fires afterTextChanged,
            // which deselects send and reports an empty string to inputCallback.
            send(ci)
            getView()!!.findViewById<EmojiconEditText>(R.id.input).setText("")
            getView()!!.findViewById<EmojiconEditText>(R.id.input).text!!.clear()

        } else {
            // Clicks while the button is not selected only log an analytics event.
            Utils.sendAnalytics(TAG, "Чат", "Кнопка отправить неактивна", "Send_BlockedClick")
        }
    }

    private fun navigate(id: Int) {
        Log.i(TAG, "navigate")

        // Smiles need no permission, so the else branch passes an empty array and the request goes
        // straight to resultSuccess.
        val perms: Array<String?> = when(id){
            R.id.input_pic -> arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            R.id.input_geopos -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            R.id.input_audio -> arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            else -> arrayOf()
        }

        activity!!.requestPermission(perms, object: PermHelper(1){
            override fun resultSuccess() {
                setEnabledIcon(id)
                showBottom {
                    when (id) {
                        R.id.input_smile -> {
                            Utils.sendAnalytics(TAG, "Чат", "Вкладка смайлы", "SmilesTab")
                            // commitAllowingStateLoss avoids the IllegalStateException a plain
                            // commit throws if this permission callback runs after the state was
                            // saved.
                            childFragmentManager.beginTransaction()
                                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                                .replace(getView()!!.findViewById<FrameLayout>(R.id.bottomFrame).id, EmojiMainFragment())
                                .commitAllowingStateLoss()
                        }
                        R.id.input_pic -> {
                            Utils.sendAnalytics(TAG, "Чат", "Вкладка картинки", "PicturesTab")
                            childFragmentManager.beginTransaction()
                                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                                .replace(getView()!!.findViewById<FrameLayout>(R.id.bottomFrame).id, PictureFragment())
                                .commitAllowingStateLoss()
                        }
                        R.id.input_geopos -> {
                            Utils.sendAnalytics(TAG, "Чат", "Вкладка геопозиции", "GeoposTab")
                            childFragmentManager.beginTransaction()
                                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                                .replace(getView()!!.findViewById<FrameLayout>(R.id.bottomFrame).id, GeoposFragment())
                                .commitAllowingStateLoss()
                        }
                        R.id.input_audio -> {
                            Utils.sendAnalytics(TAG, "Чат", "Вкладка аудио", "AudioTab")
                            childFragmentManager.beginTransaction()
                                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                                .replace(getView()!!.findViewById<FrameLayout>(R.id.bottomFrame).id, AudioFragment())
                                .commitAllowingStateLoss()
                        }
                    }
                }
            }
        })

    }

    /**
     * Deselects all five panel icons, then selects the given one; hideBottom passes -1 so every
     * icon ends deselected. The send button is never touched here.
     */
    internal fun setEnabledIcon(id: Int) {
        var it = getView()!!.findViewById<FrameLayout>(R.id.input_cam)
        if (it != null) {
            it.isSelected = false
        }
        it = getView()!!.findViewById<FrameLayout>(R.id.input_pic)
        if (it != null) {
            it.isSelected = false
        }
        it = getView()!!.findViewById<FrameLayout>(R.id.input_smile)
        if (it != null) {
            it.isSelected = false
        }
        it = getView()!!.findViewById<FrameLayout>(R.id.input_geopos)
        if (it != null) {
            it.isSelected = false
        }
        it = getView()!!.findViewById<FrameLayout>(R.id.input_audio)
        if (it != null) {
            it.isSelected = false
        }
        if (id >= 0) {
            getView()?.findViewById<View>(id)?.isSelected = true
        }
    }

    internal fun showBottom(expanded: () -> Unit) {
        // When the frame is hidden, the keyboard is hidden first and the expand starts 200 ms
        // later at the keyboard height, so the panel takes the keyboard's place; if already
        // visible, the new content is swapped in at once.
        if (!isBottomVisible) {
            Utils.hideKeyboard(getView()!!.findViewById<EmojiconEditText>(R.id.input))
            getView()!!.findViewById<EmojiconEditText>(R.id.input).postDelayed({
                expand(
                    getView()!!.findViewById<FrameLayout>(R.id.bottomFrame),
                    fragmentDialogListener!!.keyboardHeight,
                    expanded
                ) { fragmentDialogListener!!.onBottomShow(it) }
            }, 200)
        } else {
            expanded()
        }
        // The open event is logged on both branches.
        Utils.sendAnalyticsInputPanel("open", TAG)
    }

    internal fun hideBottom(animate: Boolean, collapsed: () -> Unit) {
        // Icons are cleared and the child fragment removed before collapsing, even when the frame
        // is already hidden.
        setEnabledIcon(-1)
        navigateHide()
        if (isBottomVisible) {
            collapse(getView()!!.findViewById<FrameLayout>(R.id.bottomFrame), collapsed, animate)
        } else {
            // When the frame is already hidden, the callback runs at once, so callers like the
            // camera sheet still get their follow-up.
            collapsed()
        }
    }

    private fun navigateHide() {
        val fragment = getCurrentFragment()
        if (fragment != null) {
            try {
                // A plain commit is used here; any exception it throws, such as after state is
                // saved, is printed and ignored, leaving the fragment attached.
                childFragmentManager.beginTransaction().remove(fragment).commit()
            }catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns the first visible child fragment, or null when there are none or none are visible.
     */
    private fun getCurrentFragment(): Fragment? {
        val manager = childFragmentManager
        val f = manager.fragments
        if(f != null)
            for (fs in f) {
                if (fs != null && fs.isVisible) {
                    Log.i(TAG, "getCurrentFragment " + fs.javaClass.simpleName)
                    return fs
                }
            }
        return null
    }

    private fun applyRotation(start: Float, end: Float, mode: Boolean, draw: ImageView) {
        // Find the center of image
        val centerX = getView()!!.findViewById<ImageView>(R.id.sendButton).width / 2.0f
        val centerY = getView()!!.findViewById<ImageView>(R.id.sendButton).height / 2.0f

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        val rotation = Flip3dAnimation(start, end, centerX.toFloat(), centerY.toFloat())
        rotation.duration = 100
        // fillAfter keeps the rotated end state once the 100 ms animation ends.
        rotation.fillAfter = true
        rotation.interpolator = AccelerateInterpolator()
        rotation.setAnimationListener(
            DisplayNextView(
                mode,
                getView()!!.findViewById<ImageView>(R.id.sendButton), draw
            )
        )

        // mode true starts the rotation on the send button, false on the given icon; both views go
        // to DisplayNextView.
        if (mode) {
            getView()!!.findViewById<ImageView>(R.id.sendButton).startAnimation(rotation)
        } else {
            draw.startAnimation(rotation)
        }
    }

    /**
     * Does nothing if the view is already shown, so expanded is then never called. Otherwise
     * height starts at 0 and follows interpolatedTime: with height 600, time 0.5 gives 300.
     */
    internal fun expand(v: View, height: Int, expanded: () -> Unit, progress: (Int) -> Unit) {
        if (!v.isShown()) {
            v.getLayoutParams().height = 0
            v.setVisibility(View.VISIBLE)
            val a = object : Animation() {
                override fun willChangeBounds(): Boolean {
                    return true
                }

                override fun applyTransformation(
                    interpolatedTime: Float,
                    t: Transformation
                ) {
                    // expanded fires on the last frame, before the final height is set, so content
                    // swapping starts as the frame reaches full size.
                    if (interpolatedTime == 1f)
                        expanded()

                    // The last frame sets the exact target instead of a rounded product, so the
                    // frame ends at full height.
                    v.getLayoutParams().height = if (interpolatedTime == 1f)
                        height
                    else
                        (height * interpolatedTime).toInt()
                    progress(v.getLayoutParams().height)
                    v.requestLayout()
                }
            }
            a.duration = 200
            v.startAnimation(a)
        }
    }

    private fun collapse(v: View, collapsed: () -> Unit, animate: Boolean) {
        if (animate) {
            // The animation shrinks from the measured height taken at start.
            val initialHeight = v.measuredHeight

            val a = object : Animation() {

                override fun willChangeBounds(): Boolean {
                    return true
                }

                override fun applyTransformation(
                    interpolatedTime: Float,
                    t: Transformation
                ) {
                    if (interpolatedTime == 1f) {
                        // The VISIBLE check makes collapsed run only once even if the last frame
                        // is applied more than once, since the view is set GONE right after.
                        if (v.getVisibility() == View.VISIBLE)
                            collapsed()
                        v.setVisibility(View.GONE)
                    } else {
                        // With initialHeight 600 and time 0.25 this sets 600 - 150 = 450; the last
                        // frame hides the view instead of setting the height.
                        v.getLayoutParams().height = initialHeight - (initialHeight * interpolatedTime).toInt()
                        v.requestLayout()
                    }
                }
            }
            a.duration = 200
            v.startAnimation(a)
        }else{
            // Without animation the height is zeroed, the view hidden and the callback run
            // synchronously.
            v.getLayoutParams().height = 0
            v.setVisibility(View.GONE)
            collapsed()
        }
    }

}
