/*
 * Tests the sending side of file transfer and provides static HTTP helpers that other tests reuse:
 * jpeg builds a solid-colour JPEG, open prepares an authenticated connection, upload posts bytes
 * as a peer's app does, and download fetches a stored file. The test maps external storage so the
 * camera output URI resolves to a real file, writes a JPEG there, and hands the camera and
 * compress-dialog results back to the chat. It then checks the XMPP notice B receives and the
 * bytes B can download.
 */
package kz.prilano.VTalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import kz.prilano.VTalk.activity.chatmvp.ChatActivity;
import kz.prilano.VTalk.api.PreferencesKt;
import kz.prilano.VTalk.dialog.PictureCompressActivity;

/** A takes a photo in B's chat and sends it uncompressed; B hears of it over XMPP and downloads the same bytes. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest extends ChatTestBase {

    @Test
    public void photoFromTheCameraIsUploadedAndAnnouncedToThePeer() throws Exception {
        // The camera intent and the file write both need these permissions granted on the
        // application shadow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // On a device the public Pictures folder lies under the external storage root, as the FileProvider expects.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // Under 1 MiB the compress question is skipped and the saved choice applies.
        PreferencesKt.getPreferences(RuntimeEnvironment.getApplication()).setCompress_files(false);
        // The chat is opened with preferences already set, because the compress decision reads the
        // saved choice.
        ChatActivity chat = openChat();
        chat.attachPhoto();
        // attachPhoto must have started the image-capture activity for a result.
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Drops the URI's first path segment and resolves the rest under external storage. For
        // example, /x/Pictures/a.jpg becomes the Pictures/a.jpg file there.
        File photo = new File(Environment.getExternalStorageDirectory(), out.getPath().replaceFirst("^/[^/]+/", ""));
        // Simulates the camera: the photo is written where the app asked for it before RESULT_OK
        // is delivered.
        Files.write(photo.toPath(), jpeg(800, 600));
        // The data intent is null because the output location was already fixed by EXTRA_OUTPUT.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);

        // The app next asks PictureCompressActivity. It is built from that very intent, and its
        // result code and data are handed back unchanged, so the dialog's own decision reaches the
        // chat.
        Intent ask = shadowOf(chat).getNextStartedActivityForResult().intent;
        PictureCompressActivity dialog = Robolectric.buildActivity(PictureCompressActivity.class, ask).setup().get();
        shadowOf(chat).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

        // Only messages carrying the file extension in the urn:xmpp:file namespace count as the
        // notice.
        Message notice = peerGot("the file notice at B", m -> m.getExtension("file", "urn:xmpp:file") != null);
        DefaultExtensionElement file = notice.getExtension("file", "urn:xmpp:file");
        // The notice body is the bare file name, type 3 marks a picture, and the size is the byte
        // length on disk.
        assertEquals(photo.getName(), notice.getBody());
        assertEquals("3", file.getValue("type"));
        assertEquals(String.valueOf(photo.length()), file.getValue("size"));
        // The notice's stanza id is the key of A's stored message. Status 5 is what this test
        // waits for before downloading.
        TestHost.waitFor("upload done", () -> db.getMessage(notice.getStanzaId()).getMessageStatus() == 5);
        // B must be able to download exactly the bytes the camera wrote.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), download(B, photo.getName()));
        // The preview is stored under the file name plus ".thumb".
        assertTrue("the preview went up too", download(B, photo.getName() + ".thumb").length > 0);
    }

    /**
     * Fills a width-by-height ARGB bitmap with one colour and encodes it as a JPEG at quality 90.
     * Callers use 640×480 for pictures and 160×120 for previews.
     */
    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * The path is appended to the file server's base URL. The Basic credentials are built from the
     * login and the password scheme the test accounts use. The Filename header is Base64 of the
     * UTF-8 name, so names outside ASCII pass through a header.
     */
    static HttpURLConnection open(String path, String login, String fileName) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://files.example:8000" + path).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (login + ":secret-" + login).getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Filename", Base64.getEncoder().encodeToString(fileName.getBytes(StandardCharsets.UTF_8)));
        return c;
    }

    /** Uploads as a peer's app does (type 10 is a preview); returns the message id the recipient hears. */
    static String upload(String from, String to, String fileName, int type, byte[] data, String aspect) throws IOException {
        HttpURLConnection c = open("/post", from, fileName);
        // Previews get no message id, so no notice is expected for them. Any other type gets a
        // random UUID that becomes the stored message id.
        String id = type == 10 ? null : UUID.randomUUID().toString();
        // With output enabled and no method set, HttpURLConnection sends a POST.
        c.setDoOutput(true);
        c.setRequestProperty("To", to);
        c.setRequestProperty("Filetype", String.valueOf(type));
        c.setRequestProperty("Filesize", String.valueOf(data.length));
        // Msgid and Aspectr are sent only when present.
        if (id != null) c.setRequestProperty("Msgid", id);
        if (aspect != null) c.setRequestProperty("Aspectr", aspect);
        // The body is the raw file bytes. Reading the input stream sends the request and fails
        // with IOException on an error status.
        c.getOutputStream().write(data);
        // The server must answer with exactly this text.
        assertEquals("File uploaded successfully", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        return id;
    }

    /**
     * Sends a GET with the same auth and Filename headers. An error status throws IOException from
     * getInputStream.
     */
    static byte[] download(String login, String fileName) throws IOException {
        return open("/api/v1/files", login, fileName).getInputStream().readAllBytes();
    }
}
