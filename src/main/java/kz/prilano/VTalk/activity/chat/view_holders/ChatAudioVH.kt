/*
 * Binds an audio message row, which has a play/pause icon and a seek bar. Taps and user seeks go
 * to ChatAudioCallback, and this holder only mirrors state that arrives as AudioPlayerEvent on
 * EventBus. It listens on the bus only between onAttached and onDetached. bind passes the item's
 * stored state through the same event handler, so a recycled row is redrawn right away.
 */
package kz.prilano.VTalk.activity.chat.view_holders

import android.view.View
import android.widget.ImageView
import android.widget.SeekBar

import de.greenrobot.event.EventBus

import kz.prilano.VTalk.R
import kz.prilano.VTalk.activity.chatmvp.audio.AudioPlayerEvent
import kz.prilano.VTalk.activity.chatmvp.audio.ChatAudioCallback
import kz.prilano.VTalk.core.ChatItem
import kz.prilano.VTalk.core.CustomMultiChoiceModeListener
import kz.prilano.VTalk.utils.setOnUserSeekListener

class ChatAudioVH(view: View,
                  multiChoiceModeListener: CustomMultiChoiceModeListener,
                  private val chatAudioCallback: ChatAudioCallback
) : ChatBaseViewHolder(view,multiChoiceModeListener) {

    override fun bind(item: ChatItem?, prevItem: ChatItem?) {
        super.bind(item, prevItem)
        item?.let {
            (itemView.findViewById(R.id.imageType) as ImageView).setOnClickListener {
                baseFileClick()
                chatAudioCallback.playPauseClick(item)
            }
            (itemView.findViewById(R.id.imageType) as ImageView).setOnLongClickListener {
                longClick()
            }
            (itemView.findViewById(R.id.seekBar) as SeekBar).setOnUserSeekListener {
                // The position is stored on the item first, because the callback receives the item
                // and not the raw value.
                item.audioPos = it
                chatAudioCallback.changeProgress(item)
            }
            (itemView.findViewById(R.id.seekBar) as SeekBar).max = item.audioMax
            onEventMainThread(AudioPlayerEvent(item.id, item.isAudioPlaying, item.audioPos))
        }
    }

    override fun onAttached() {
        super.onAttached()
        // Only attached holders receive player events, so off-screen recycled rows are not
        // updated.
        EventBus.getDefault().register(this)
    }

    override fun onDetached() {
        EventBus.getDefault().unregister(this)
        super.onDetached()
    }

    fun onEventMainThread(event: AudioPlayerEvent) {
        // Every attached audio row gets each event, and the id check keeps only this row's. item!!
        // throws if an event arrives before bind.
        if (event.id == item!!.id) {
            // A null isPlaying leaves the icon as it is.
            event.isPlaying?.let {
                if (it) {
                    (itemView.findViewById(R.id.imageType) as ImageView).setImageDrawable(itemView.context.resources.getDrawable(R.drawable.pause))
                } else if (!it) {
                    (itemView.findViewById(R.id.imageType) as ImageView).setImageDrawable(itemView.context.resources.getDrawable(R.drawable.play))
                }
            }
            event.progress?.let {
                val prog = it
                (itemView.findViewById(R.id.seekBar) as SeekBar).progress = prog
            }
            // The event's max applies only while the bar has no positive max. For example, with
            // audioMax 0, an event max of 30000 is applied, but a bar already at 30000 keeps it.
            event.max?.let {
                val max = it
                if ((itemView.findViewById(R.id.seekBar) as SeekBar).max <= 0)
                    (itemView.findViewById(R.id.seekBar) as SeekBar).max = max
            }

        }
    }

}
