/*
 * Drives the chat screen through two attachments and checks what peer B receives and can download.
 * A PDF written to Downloads goes through the send-file menu, a chooser and the SendFileDialog
 * confirmation; each started activity's result is fed back to the chat by hand, in order. A mic
 * press on the audio panel then records a voice file, whose bytes the test writes into the
 * recorder's output path itself. For each attachment the test waits for B's notice, checks its
 * file type, waits until the local message reaches status 5, and compares B's download byte for
 * byte with the source.
 */
package kz.prilano.VTalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kz.prilano.VTalk.activity.chat.input_panel.AudioFragment;
import kz.prilano.VTalk.activity.chatmvp.ChatActivity;
import kz.prilano.VTalk.dialog.SendFileDialog;

/** A sends B a document picked from the device's files, then records and sends a voice message. */
@RunWith(RobolectricTestRunner.class)
public class FilesAttachTest extends ChatTestBase {

    @Test
    public void pickedFileAndVoiceMessageAreUploadedAndAnnounced() throws Exception {
        // Recording and writing to external storage need these permissions before the chat acts on
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File doc = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        doc.getParentFile().mkdirs();
        Files.write(doc.toPath(), "%PDF-1.4 a small report".getBytes());
        ChatActivity chat = openChat();

        shadowOf(chat).clickMenuItem(R.id.action_send_file);
        Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's result carries the picked file's URI, which makes the chat start the
        // confirmation dialog.
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        Intent confirm = shadowOf(chat).getNextStartedActivityForResult().intent;
        SendFileDialog dialog = Robolectric.buildActivity(SendFileDialog.class, confirm).setup().get();
        // The dialog is only set up, never clicked, and the result it holds afterwards is passed
        // back to the chat unchanged.
        shadowOf(chat).receiveResult(confirm, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        Message notice = peerGot("the file notice", m -> "report.pdf".equals(m.getBody()));
        assertEquals("2", ((DefaultExtensionElement) notice.getExtension("file", "urn:xmpp:file")).getValue("type"));
        // The status is read from the sender's local database, keyed by the notice's stanza id.
        TestHost.waitFor("upload done", () -> db.getMessage(notice.getStanzaId()).getMessageStatus() == 5);
        assertArrayEquals(Files.readAllBytes(doc.toPath()), FilesTest.download(B, "report.pdf"));

        chat.findViewById(R.id.input_audio).performClick();
        AudioFragment audio = FilesPanelTest.panel(chat, AudioFragment.class);
        View mic = audio.getView().findViewById(R.id.mic);
        int[] at = new int[2];
        mic.getLocationOnScreen(at);
        // These are the centre of the mic in screen coordinates: a view at (100, 700) of size
        // 80×80 gives (140, 740).
        float x = at[0] + mic.getWidth() / 2f, y = at[1] + mic.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Pressing down starts recording. Idling the main looper runs the queued work, so the
        // recorder exists before it is read through reflection.
        mic.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The host's microphone: what the recorder was told to write, it writes.
        File recording = new File(shadowOf(recorder(audio)).getOutputPath());
        byte[] voice = "recorded voice".getBytes();
        Files.write(recording.toPath(), voice);
        // The up event's time is taken after this sleep, so the press lasts at least 1.3 s from
        // the down time.
        Thread.sleep(1300);
        mic.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Message voiceNotice = peerGot("the voice notice", m -> recording.getName().equals(m.getBody()));
        assertEquals("4", ((DefaultExtensionElement) voiceNotice.getExtension("file", "urn:xmpp:file")).getValue("type"));
        TestHost.waitFor("voice upload done", () -> db.getMessage(voiceNotice.getStanzaId()).getMessageStatus() == 5);
        assertArrayEquals(voice, FilesTest.download(B, recording.getName()));
    }

    /**
     * Reaches the MediaRecorder through two private fields, voiceRecorder in AudioFragment and
     * mediaRecorder in its class. Renaming either field makes this throw NoSuchFieldException.
     */
    private static MediaRecorder recorder(Fragment audio) throws Exception {
        Field f = AudioFragment.class.getDeclaredField("voiceRecorder");
        f.setAccessible(true);
        Object voiceRecorder = f.get(audio);
        Field m = voiceRecorder.getClass().getDeclaredField("mediaRecorder");
        m.setAccessible(true);
        return (MediaRecorder) m.get(voiceRecorder);
    }
}
