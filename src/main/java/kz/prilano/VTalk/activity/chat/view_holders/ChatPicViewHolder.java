/*
 * Shows an image or GIF attachment with a size label and an indicator. After the file base class
 * binds, bind sets the label and indicator by sender and status, sizes the image view from the
 * stored aspect ratio, and loads the local file with Glide. A GIF whose status is past 1 to 3 gets
 * a static frame plus a GifView that plays or pauses on tap. Any other image loads a ".thumb" file
 * as a thumbnail before the full file.
 */
package kz.prilano.VTalk.activity.chat.view_holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.CustomMultiChoiceModeListener;
import kz.prilano.VTalk.core.CustomView.CustomImageView;
import kz.prilano.VTalk.core.CustomView.GifView;
import kz.prilano.VTalk.utils.Utils;

public class ChatPicViewHolder extends ChatBaseFileViewHolder {

    public static final String TAG = "ChatPicViewHolder";

    private CustomImageView imageView3;
    private LinearLayout chat_ind;
    private GifView gifView;
    private ImageView imageViewPlay;

    public ChatPicViewHolder(View view, CustomMultiChoiceModeListener multiChoiceModeListener) {
        super(view, multiChoiceModeListener);

        imageView3 = (CustomImageView) view.findViewById(R.id.imageView3);
        chat_ind = (LinearLayout) view.findViewById(R.id.indicatorBack);
        gifView = (GifView) view.findViewById(R.id.gifView);
        imageViewPlay = (ImageView) view.findViewById(R.id.imageViewPlay);
    }

    public void bind(final ChatItem item, ChatItem prevItem) {
        super.bind(item, prevItem);

        // Hidden by default so a recycled row keeps no stale size. Only the incoming branch below
        // shows it again.
        textViewSize.setVisibility(View.GONE);

        // A message is outgoing when its sender id is the connected user's id. In both directions
        // statuses 4 to 6 hide the indicator, but only incoming messages in status 1 or 2 show the
        // size.
        if (item.getContactFromId() == contactManager.getConnectionUserId()) {
            switch (item.getMessageStatus()) {
                case 4:
                case 5:
                case 6: {
                    chat_ind.setVisibility(View.INVISIBLE);
                    break;
                }
            }
        } else {
            switch (item.getMessageStatus()) {
                case 1:
                case 2: {
                    // Converts bytes to megabytes: 3,145,728 bytes gives 3.0, shown as "3.00"
                    // followed by the mb string. Formatting uses the default locale, so the
                    // decimal separator may be a comma.
                    double size = ((double) item.getMessageSize() / 1024 / 1024);
                    textViewSize.setText(String.format("%.2f", size) + context.getString(R.string.mb));
                    textViewSize.setVisibility(View.VISIBLE);
                    break;
                }

                case 4:
                case 5:
                case 6: {
                    chat_ind.setVisibility(View.INVISIBLE);
                    break;
                }
            }
        }

        imageView3.setVisibility(View.VISIBLE);
        final String fileNameToLoad = Utils.getFileNameForChat(item, contactManager);

        // Both sides must be non-zero. A 1920 by 1080 image gives a ratio of about 1.78, and a
        // missing side falls back to a square ratio of 1 instead of dividing by zero.
        if (item.getAspectWidth() != 0 && item.getAspectHeight() != 0) {
            int width = item.getAspectWidth();
            int height = item.getAspectHeight();
            imageView3.setAspectRatio(((float) width) / ((float) height));
        } else {
            imageView3.setAspectRatio(1);
        }

        // GIFs are only played once the file is no longer waiting for or being downloaded
        if (fileNameToLoad.toLowerCase().endsWith(".gif") &&
                item.getMessageStatus() != 1 &&
                item.getMessageStatus() != 2 &&
                item.getMessageStatus() != 3) {
            if (gifView != null) {
                // A static bitmap of the GIF fills imageView3 while the GifView prepares. The
                // callback passed to setGifFile then hides that bitmap.
                Glide.with(context)
                        .load("file://" + fileNameToLoad)
                        .asBitmap()
                        .error(R.drawable.empty_picture)
                        .dontAnimate()
                        .into(imageView3);
                gifView.setVisibility(View.VISIBLE);
                imageViewPlay.setVisibility(View.VISIBLE);
                // Paused first so a recycled row does not keep playing an earlier GIF. The visible
                // play icon marks the paused state.
                gifView.pause();

                gifView.setGifFile(fileNameToLoad, () -> imageView3.setVisibility(View.INVISIBLE));

                gifView.setOnClickListener(view -> {
                    // Play and pause toggle only when the base click did not handle the tap. The
                    // play icon is hidden while playing and shown while paused.
                    if (!super.getSuperClick() && gifView != null) {
                        if (gifView.isPlaying()) {
                            gifView.pause();
                            imageViewPlay.setVisibility(View.VISIBLE);
                        } else {
                            gifView.play();
                            imageViewPlay.setVisibility(View.GONE);
                        }
                    }
                });
                gifView.setOnLongClickListener(view -> super.longClick());

            }

        } else {
            if (gifView != null) {
                gifView.setVisibility(View.GONE);
            }
            imageViewPlay.setVisibility(View.GONE);

            // The ".thumb" file next to the image is shown until the full file loads. Both
            // requests skip Glide's disk cache.
            DrawableRequestBuilder<String> thumbnailRequest = Glide.with(context)
                    .load("file://" + fileNameToLoad + ".thumb")
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .dontAnimate();

            Glide.with(context)
                    .load("file://" + fileNameToLoad)
                    .thumbnail(thumbnailRequest)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.drawable.empty_picture)
                    .dontAnimate()
                    .into(imageView3);
        }
    }

}
