/*
 * Makes a one-second clip with ffmpeg, tags it with a 90° rotation, and feeds it to the chat as a
 * camera result with compression chosen. It then checks the uploaded file's size and orientation
 * with ffprobe. run executes a command, fails on a non-zero exit and returns the merged output, so
 * ffmpeg and ffprobe must be on the test machine's PATH.
 */
package kz.prilano.VTalk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kz.prilano.VTalk.activity.chatmvp.ChatActivity;
import kz.prilano.VTalk.api.PreferencesKt;
import kz.prilano.VTalk.dialog.PictureCompressActivity;

/** A records a video held upright (a rotation tag on landscape frames) and sends it compressed through ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class FilesVideoTest extends ChatTestBase {

    @Test
    public void recordedVideoIsCompressedUprightAndUploaded() throws Exception {
        // The clip lives under external storage, and mkdirs makes sure DCIM exists before ffmpeg
        // writes into it.
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        File plain = new File(dcim, "plain.mp4"), clip = new File(dcim, "clip.mp4");
        // Encodes a 320×240 one-second test pattern with libx264. -y overwrites earlier runs'
        // files.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:d=1", "-c:v", "libx264", plain.getPath());
        // Copies the stream without re-encoding and adds a rotate=90 tag, so the frames stay
        // landscape while players show them upright.
        run("ffmpeg", "-v", "error", "-y", "-i", plain.getPath(), "-c", "copy", "-metadata:s:v:0", "rotate=90", clip.getPath());

        // Under 1 MiB the compress question is skipped and the saved choice applies.
        PreferencesKt.getPreferences(RuntimeEnvironment.getApplication()).setCompress_files(true);
        ChatActivity chat = openChat();
        chat.attachVideo();
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        // Unlike a photo, the video result passes the file URI as the intent's data.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        // The compress dialog's result is relayed exactly as in the photo test.
        Intent ask = shadowOf(chat).getNextStartedActivityForResult().intent;
        PictureCompressActivity dialog = Robolectric.buildActivity(PictureCompressActivity.class, ask).setup().get();
        shadowOf(chat).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

        Message notice = peerGot("the video notice at B", m -> m.getExtension("file", "urn:xmpp:file") != null);
        assertEquals("clip.mp4", notice.getBody());
        // Type 5 marks a video in the file extension.
        assertEquals("5", ((DefaultExtensionElement) notice.getExtension("file", "urn:xmpp:file")).getValue("type"));
        // The downloaded bytes go to a temp file because ffprobe reads a path.
        File got = File.createTempFile("got", ".mp4");
        Files.write(got.toPath(), FilesTest.download(B, "clip.mp4"));
        // The expected line holds only width and height, with height above width. So the
        // compressed file must be portrait-sized and carry no rotation entry.
        assertEquals("640,852", run("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries",
                "stream=width,height:stream_side_data=rotation", "-of", "csv=p=0", got.getPath()).trim());
    }

    private static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a full pipe cannot stall the process.
        // Stderr is merged in by redirectErrorStream.
        String out = new String(p.getInputStream().readAllBytes());
        // The output serves as the failure message, so ffmpeg's errors show whenever the exit code
        // is not 0.
        assertEquals(out, 0, p.waitFor());
        return out;
    }
}
