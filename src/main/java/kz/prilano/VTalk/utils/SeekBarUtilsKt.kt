package kz.prilano.VTalk.utils

import android.widget.SeekBar

/**
 * Calls [body] with the new progress only for changes made by the user.
 */
fun SeekBar.setOnUserSeekListener(body: (progress: Int) -> Unit) {
    this.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            // Progress set from code has fromUser false, so updating the bar programmatically
            // never calls body.
            if (fromUser) {
                body(progress)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {}
        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    })
}
