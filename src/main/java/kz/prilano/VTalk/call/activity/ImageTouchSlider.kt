/*
 * A slide-to-answer control: the user drags the touchImage sideways, and crossing the accept or
 * reject image fires the listener. createView inflates the layout, reads the screen width and
 * parks the image at a centred start margin. onTouch then moves the image's left margin to follow
 * the raw screen x, tests that x against the targets' screen positions, and latches stop after the
 * first decision so only one callback fires. If the finger is lifted before any decision, the
 * image returns to its start position.
 */
package kz.prilano.VTalk.call.activity

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout

import kz.prilano.VTalk.R

class ImageTouchSlider : RelativeLayout, View.OnTouchListener {
    private lateinit var mContext: Context
    private var mScreenWidthInPixel: Int = 0
    /**
     * Property initialisers run after the View super constructor, so context can already be used
     * here.
     */
    private val callButtonWidth = context.resources.getDimension(R.dimen.call_button).toInt()
    private val callButtonBigWidth = context.resources.getDimension(R.dimen.call_button_big).toInt()
    /**
     * Left margin that centres the big button. With a 1080 px screen, a 200 px button and 20 px
     * padding it is 1080/2 − 100 − 20 = 420.
     */
    private var startPos: Int = 0
    private val mPaddingInPixel = context.resources.getDimension(R.dimen.call_padding).toInt()
    private var mOnImageSliderChangedListener: OnImageSliderChangedListener? = null
    /**
     * Set once accept or reject has fired; from then on moves no longer drag the image or fire
     * callbacks, and releasing does not reset it.
     */
    private var stop: Boolean = false

    constructor(context: Context) : super(context) {
        mContext = context
        createView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mContext = context
        createView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        mContext = context
        createView()
    }

    fun createView() {
        LayoutInflater.from(context).inflate(R.layout.image_touch_slider, this, true)
        findViewById<ImageView>(R.id.touchImage).setOnTouchListener(this)

        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        // Measured once at creation, so the bounds and start position do not follow later changes
        // in width.
        mScreenWidthInPixel = outMetrics.widthPixels
        // Centre the slider button horizontally
        startPos = mScreenWidthInPixel/2 - context.resources.getDimension(R.dimen.call_button_big).toInt()/2 - mPaddingInPixel

        resetToStart()
    }

    private fun resetToStart() {
        // Places the image by its left margin, the same property onTouch changes while dragging.
        val params = findViewById<ImageView>(R.id.touchImage).getLayoutParams() as RelativeLayout.LayoutParams
        params.leftMargin = startPos
        findViewById<ImageView>(R.id.touchImage).setLayoutParams(params)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val width = callButtonBigWidth
        // Uses rawX because the targets are located with getLocationOnScreen, so both values are
        // in screen coordinates.
        val xPos = event.rawX

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {}

            MotionEvent.ACTION_MOVE -> {

                // Dragging only happens while the finger is between the padding and one
                // half-button plus padding from the right edge. Outside that band the image stays
                // where it was.
                if (xPos < mScreenWidthInPixel - width / 2 - mPaddingInPixel
                    && xPos > mPaddingInPixel
                    && !stop) {
                    val params = findViewById<ImageView>(R.id.touchImage).getLayoutParams() as RelativeLayout.LayoutParams
                    // Centres the button under the finger. For xPos 600 with a 200 px button and
                    // 20 px padding, the margin is 600 − 100 − 20 = 480.
                    params.leftMargin = xPos.toInt() - width / 2 - mPaddingInPixel
                    findViewById<ImageView>(R.id.touchImage).setLayoutParams(params)
                }

                findViewById<ImageView>(R.id.acceptImage).let {
                    // Accept is tested before reject, so if one move satisfies both tests only
                    // onAccept fires, because stop is already set.
                    if (!stop && isPointAfterHorizontalCenter(xPos, it)){
                        mOnImageSliderChangedListener?.onAccept()
                        stop = true
                    }
                }

                findViewById<ImageView>(R.id.rejectImage).let {
                    if (!stop && isPointBeforeHorizontalCenter(xPos, it)){
                        mOnImageSliderChangedListener?.onReject()
                        stop = true
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                // Releasing without a decision snaps the image back. After a decision it stays
                // where it was dropped.
                if (!stop) resetToStart()
            }

            else -> {
            }
        }
        // Consuming every event, including ACTION_DOWN, keeps the MOVE and UP events coming to
        // this listener.
        return true
    }

    fun isPointBeforeHorizontalCenter(x: Float, view: View): Boolean {
        val viewLocation = IntArray(2)
        view.getLocationOnScreen(viewLocation)
        val viewX = viewLocation[0]
        // Compares against the half-width of the regular call button, not the big one, as the
        // target's centre.
        return x < viewX + callButtonWidth / 2
    }

    fun isPointAfterHorizontalCenter(x: Float, view: View): Boolean {
        val viewLocation = IntArray(2)
        view.getLocationOnScreen(viewLocation)
        val viewX = viewLocation[0]
        return x > viewX + callButtonWidth / 2
    }

    fun setOnImageSliderChangedListener(mOnImageSliderChangedListener: OnImageSliderChangedListener?) {
        this.mOnImageSliderChangedListener = mOnImageSliderChangedListener
    }

    interface OnImageSliderChangedListener {
        fun onAccept()
        fun onReject()
    }

}
