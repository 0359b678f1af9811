/*
 * Binds an audio message row to a shared AudioPlayer, with a play/pause button and a seek bar
 * sized to the clip's duration. bind resolves the file path, reads the duration and restores the
 * saved position. If the message is already playing, it also re-registers this holder as the
 * player's callback. The player reports back through the AudioCallback methods, which mostly check
 * the message id so a recycled holder ignores events for other messages. The seek position is kept
 * on the ChatItem, so it survives the holder being reused.
 */
package kz.prilano.VTalk.activity.chat.view_holders;

import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import butterknife.Bind;
import butterknife.BindDrawable;
import butterknife.ButterKnife;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.AudioPlayer;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.CustomMultiChoiceModeListener;
import kz.prilano.VTalk.utils.Utils;

@Deprecated
public class ChatAudioViewHolder extends ChatBaseViewHolder implements AudioPlayer.AudioCallback {
    private final String TAG = "ChatAudioViewHolder";
    @Bind(R.id.playButtonImage)
    ImageView playButtonImage;
    @Bind(R.id.seekBar)
    SeekBar seekBar;
    @BindDrawable(R.drawable.play)
    Drawable playDrawable;
    @BindDrawable(R.drawable.pause)
    Drawable pauseDrawable;
    private AudioPlayer _audioPlayer;

    public ChatAudioViewHolder(View itemView, CustomMultiChoiceModeListener modeListener) {
        super(itemView, modeListener);
        ButterKnife.bind(this, itemView);
    }

    @Override
    public void bind(final ChatItem chatItem, ChatItem previousItem) {
        super.bind(chatItem, previousItem);

        String chatDataPath;

        // Message text starting with '/' is taken as an absolute path; any other text is a file
        // name appended to the sender's folder from Utils.getFilePath.
        if (chatItem.getMessageText().charAt(0) == '/')
            chatDataPath = chatItem.getMessageText();
        else {
            chatDataPath = Utils.getFilePath(contactManager.getUser(chatItem.getContactFromId())) + chatItem.getMessageText();
        }

        final String finalChatDataPath = chatDataPath;
        playButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                baseFileClick();
                _audioPlayer = AudioPlayer.getInstance(context);
                _audioPlayer.setChatItem(chatItem);
                // Playback starts from the seek bar's current value, so a position dragged before
                // pressing play is kept.
                _audioPlayer.pressPlay(seekBar.getProgress(), ChatAudioViewHolder.this);
            }
        });

        playButtonImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return longClick();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                if (fromUser) {
                    if (_audioPlayer != null && _audioPlayer.isPlaying(chatItem.getId())) {
                        _audioPlayer.seekTo(i);
                    }
                    // The position is stored on the ChatItem even when nothing is playing, so the
                    // next bind restores it through setProgress.
                    chatItem.setAudioPos(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        int mmSec = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            Uri myUri = Uri.parse(finalChatDataPath);
            mmr.setDataSource(playButtonImage.getContext(), myUri);
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration is in milliseconds. A missing value makes parseInt throw
            // NumberFormatException, which is a subclass of IllegalArgumentException, so mmSec
            // stays 0 and the seek bar gets a max of 0.
            mmSec = Integer.parseInt(duration);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        seekBar.setMax(mmSec);
        seekBar.setProgress(chatItem.getAudioPos());

        if (chatItem.isAudioPlaying()) {
            playButtonImage.setImageDrawable(pauseDrawable);

            _audioPlayer = AudioPlayer.getInstance(context);
            _audioPlayer.setChatItem(chatItem);
            // A holder bound to a playing message takes over the player's callback, so progress
            // updates reach the row now on screen.
            _audioPlayer.setAudioCallback(this);
        } else {
            playButtonImage.setImageDrawable(playDrawable);
        }
    }

    @Override
    public void callbackStarted(long id) {
        if (item.getId() == id)
            playButtonImage.setImageDrawable(pauseDrawable);
    }

    @Override
    public void callbackUpdate(int currentPosition, long id) {
        if (item.getId() == id)
            seekBar.setProgress(currentPosition);
    }

    @Override
    public void callbackPaused() {
        // Unlike the other callbacks, this one does not compare message ids.
        playButtonImage.setImageDrawable(playDrawable);
    }

    @Override
    public void callbackStopped(long id) {
        if (item.getId() == id) {
            playButtonImage.setImageDrawable(playDrawable);
            seekBar.setProgress(0);
        }
    }
}
