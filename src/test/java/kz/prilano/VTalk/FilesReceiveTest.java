/*
 * Checks the receiving side of file transfer: the test acts as peer B, posting files over HTTP and
 * sending text messages to A, then checks what A's database and B's file folder hold. It then
 * opens the chat, plays the voice bubble and taps the contact card. An AudioPlayerEvent subscriber
 * collects player events into a list while the test is registered on the default EventBus. The
 * holder helper scrolls the chat list until it finds a bubble of a given view-holder class.
 */
package kz.prilano.VTalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import kz.prilano.VTalk.activity.chat.view_holders.ChatAudioVH;
import kz.prilano.VTalk.activity.chat.view_holders.ChatContactViewHolder;
import kz.prilano.VTalk.activity.chatmvp.ChatActivity;
import kz.prilano.VTalk.activity.chatmvp.audio.AudioPlayerEvent;
import kz.prilano.VTalk.api.PreferencesKt;
import kz.prilano.VTalk.utils.Utils;

/**
 * B's app (the test) uploads a picture and a voice message and sends a contact card, a sticker and a location;
 * A's app stores each as its type, loads the files as its autoload settings allow, and plays the voice message.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesReceiveTest extends ChatTestBase {

    /**
     * Filled on EventBus delivery threads while the waiting lambda reads it, so a copy-on-write
     * list is used. It only grows, so index 0 holds the first event received after registration.
     */
    private final List<AudioPlayerEvent> played = new CopyOnWriteArrayList<>();

    /**
     * EventBus finds this subscriber by its name and parameter type. It receives events only
     * between the register and unregister calls in the test.
     */
    public void onEvent(AudioPlayerEvent event) {
        played.add(event);
    }

    @Test
    public void peersMediaArriveAsTheirTypesAndTheVoiceMessagePlays() throws Exception {
        // Received files are written to the peer's folder on storage, so the write permission is
        // granted on the Robolectric application shadow first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The autoload bits, including Constants.MOB_FILES_LOAD, are set before any file notice
        // arrives, so the downloads awaited below start without a tap.
        PreferencesKt.getPreferences(RuntimeEnvironment.getApplication()).setAutoloadFlag(121 | Constants.MOB_FILES_LOAD);
        byte[] picture = FilesTest.jpeg(640, 480), voice = "voice message bytes".getBytes();
        // A type 10 upload carries no Msgid, so upload returns null here and the result is not
        // kept.
        FilesTest.upload(B, A, "beach.jpg.thumb", 10, FilesTest.jpeg(160, 120), "4:3");
        // Type 3 is sent with a 4:3 aspect ratio. The returned id is the Msgid header, which A
        // stores as the message id.
        String pictureId = FilesTest.upload(B, A, "beach.jpg", 3, picture, "4:3");
        // Type 4 is sent with no aspect ratio, so no Aspectr header goes out.
        String voiceId = FilesTest.upload(B, A, "voice.m4a", 4, voice, null);
        // The three bodies differ only in shape: line-separated card fields, a sticker name, and a
        // JSON position. The stored types checked below must follow from that shape.
        String card = fromPeer("Contact\nDana\n+77010000999", null).getStanzaId();
        String sticker = fromPeer("meme_mini_1", null).getStanzaId();
        String place = fromPeer("{\"lat\":43.238,\"lng\":76.945,\"zoom\":15}", null).getStanzaId();

        // File names are appended directly to this path, so the test relies on it ending with a
        // separator.
        String folder = Utils.getFilePath(B_JID);
        // Each message must exist before its status is read, hence the null checks. The wait ends
        // when both the picture and the voice message reach status 4.
        TestHost.waitFor("files loaded", () -> db.getMessage(pictureId) != null && db.getMessage(pictureId).getMessageStatus() == 4
                && db.getMessage(voiceId) != null && db.getMessage(voiceId).getMessageStatus() == 4);
        assertEquals(3, db.getMessage(pictureId).getMessageType());
        assertEquals("4:3", db.getMessage(pictureId).getAspectRatio());
        // The downloaded bytes must equal the uploaded JPEG byte for byte.
        assertArrayEquals(picture, Files.readAllBytes(new File(folder + "beach.jpg").toPath()));
        // Only a non-empty thumbnail file is required, not its exact bytes.
        assertEquals(true, new File(folder + "beach.jpg.thumb").length() > 0);
        assertArrayEquals(voice, Files.readAllBytes(new File(folder + "voice.m4a").toPath()));
        // The card, sticker and location bodies must be stored as types 6, 7 and 8.
        assertEquals(6, stored(card).getMessageType());
        assertEquals(7, stored(sticker).getMessageType());
        assertEquals(8, stored(place).getMessageType());

        // The host decodes media: the voice message lasts 3 s.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(folder + "voice.m4a")), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // Every data source reports a 3000 ms duration to the shadow player, so the seek-bar
        // maximum carried by AudioPlayerEvent can be compared with 3000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Registered only after the download checks, so played holds only events that follow the
        // click below.
        EventBus.getDefault().register(this);
        ChatActivity chat = openChat();
        // Clicking the type icon in the voice bubble starts playback.
        holder(chat, ChatAudioVH.class).itemView.findViewById(R.id.imageType).performClick();
        // Events with a null max are skipped. The wait ends as soon as any event reports a maximum
        // of 3000.
        TestHost.waitFor("playback with its length on the seek bar", () -> played.stream().anyMatch(e -> e.getMax() != null && e.getMax() == 3000));
        // The first collected event must already report playing.
        assertEquals(Boolean.TRUE, played.get(0).isPlaying());
        // Unregistering removes the default bus's reference to this test instance before the next
        // test runs.
        EventBus.getDefault().unregister(this);

        // Tapping the card bubble must start an insert-contact intent, with the name and phone
        // taken from the card's second and third lines.
        holder(chat, ChatContactViewHolder.class).itemView.performClick();
        Intent add = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals("Dana", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+77010000999", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    /** Scrolls the chat from the bottom until a bubble of this kind is laid out. */
    private static RecyclerView.ViewHolder holder(ChatActivity chat, Class<?> type) throws Exception {
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        // An empty adapter would skip the loop and end in the AssertionError, so the method waits
        // for items first.
        TestHost.waitFor("the chat's messages", () -> list.getAdapter().getItemCount() > 0);
        // The loop walks from the newest item back. Each pass scrolls to the position, then
        // measures and lays the list out at its current size, so that holder is bound without a
        // real frame.
        for (int i = list.getAdapter().getItemCount() - 1; i >= 0; i--) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            // Returns null for a position that is not laid out. isInstance is false for null, so
            // the loop moves on.
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (type.isInstance(h)) return h;
        }
        // Reached only when no position held a holder of the requested class. The message includes
        // the item count.
        throw new AssertionError("no " + type.getSimpleName() + " among " + list.getAdapter().getItemCount());
    }
}
