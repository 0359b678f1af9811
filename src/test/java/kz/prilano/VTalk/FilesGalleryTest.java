/*
 * Checks the gallery path of the chat's picture panel and then opening a received picture in the
 * image viewer. A JPEG is written to DCIM/Camera and served by the MediaFiles provider registered
 * under the media authority. The chain goes chat → AlbumActivity → GalleryActivity →
 * ResultActivity, and each activity is built from the intent its parent started. Results are then
 * delivered back by hand from the innermost one outward. After the photo's notice, type and bytes
 * are checked at B, B uploads a thumbnail and a picture to A. Clicking that chat item must open
 * the viewer with both pictures as pages, positioned on B's.
 */
package kz.prilano.VTalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import kz.prilano.VTalk.activity.chat.input_panel.PictureFragment;
import kz.prilano.VTalk.activity.chatmvp.ChatActivity;
import kz.prilano.VTalk.activity.gallery.album_view.AlbumActivity;
import kz.prilano.VTalk.activity.gallery.gallery_view.GalleryActivity;
import kz.prilano.VTalk.activity.gallery.result_view.ResultActivity;
import kz.prilano.VTalk.activity.image_viewer.ImageViewerActivity;
import kz.prilano.VTalk.activity.image_viewer.ImageViewerAdapter;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.api.PreferencesKt;

/** A picks a photo from the device's albums and sends it; A opens B's picture in the image viewer. */
@RunWith(RobolectricTestRunner.class)
public class FilesGalleryTest extends ChatTestBase {

    @Test
    public void photoPickedInTheGalleryIsSentAndAReceivedPictureOpensInTheViewer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both compression settings are off, so no prompt appears and the photo is sent unchanged;
        // the byte comparison after the upload depends on this.
        PreferencesKt.getPreferences(RuntimeEnvironment.getApplication()).setCompress_files_ask(false);
        PreferencesKt.getPreferences(RuntimeEnvironment.getApplication()).setCompress_files(false);
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        File photo = new File(camera, "IMG_1.jpg");
        Files.write(photo.toPath(), FilesTest.jpeg(400, 300));
        // paths is static, so the photo has to be listed there for the provider to return it.
        MediaFiles.paths.add(photo.getPath());
        Robolectric.buildContentProvider(MediaFiles.class).create("media");
        ChatActivity chat = openChat();

        chat.findViewById(R.id.input_pic).performClick();
        FilesPanelTest.panel(chat, PictureFragment.class).getView().findViewById(R.id.full).performClick();
        Intent albums = shadowOf(chat).getNextStartedActivityForResult().intent;
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, albums).setup().get();
        firstCell(album).performClick();
        Intent folder = shadowOf(album).getNextStartedActivityForResult().intent;
        // The album screen passes the folder of the tapped cell; the photo's parent directory is
        // expected.
        assertEquals(camera.getPath(), folder.getStringExtra("path"));
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, folder).setup().get();
        firstCell(gallery).performClick();
        // Selecting the first cell and then invoking the done action directly on the gallery's
        // action mode completes the pick. The mode argument is null.
        gallery.getActionMode().onActionItemClicked(null, new RoboMenuItem(R.id.done));
        // The order matters: the gallery's result goes to the album, which then starts the review
        // screen. Its result goes back to the album, and only then does the album's result reach
        // the chat.
        shadowOf(album).receiveResult(folder, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        Intent review = shadowOf(album).getNextStartedActivityForResult().intent;
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, review).setup().get();
        shadowOf(result).clickMenuItem(R.id.action_send);
        shadowOf(album).receiveResult(review, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
        shadowOf(chat).receiveResult(albums, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());

        Message notice = peerGot("the photo notice", m -> "IMG_1.jpg".equals(m.getBody()));
        assertEquals("3", ((DefaultExtensionElement) notice.getExtension("file", "urn:xmpp:file")).getValue("type"));
        TestHost.waitFor("upload done", () -> db.getMessage(notice.getStanzaId()).getMessageStatus() == 5);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), FilesTest.download(B, "IMG_1.jpg"));

        // B's picture, loaded as the autoload settings allow, opens full screen from its bubble.
        PreferencesKt.getPreferences(RuntimeEnvironment.getApplication()).setAutoloadFlag(121 | Constants.MOB_FILES_LOAD);
        // The thumbnail is uploaded before the full picture, both with ratio "4:3". The second
        // upload returns the stanza id used to look the message up in A's database.
        FilesTest.upload(B, A, "beach.jpg.thumb", 10, FilesTest.jpeg(160, 120), "4:3");
        String id = FilesTest.upload(B, A, "beach.jpg", 3, FilesTest.jpeg(640, 480), "4:3");
        // The message may not exist yet, so it is checked for null before its status is read.
        TestHost.waitFor("picture loaded", () -> db.getMessage(id) != null && db.getMessage(id).getMessageStatus() == 4);
        chat.onChatItemClick(db.getMessage(id));
        Intent view = shadowOf(chat).getNextStartedActivity();
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, view).setup().get();
        ViewPager pager = viewer.findViewById(R.id.viewpager);
        // The adapter's list is read live; the wait below polls it until both pictures, A's sent
        // photo and B's, are present.
        List<ChatItem> pages = ((ImageViewerAdapter) pager.getAdapter()).getItems();
        // Both pictures of the chat are pages, opened on B's.
        TestHost.waitFor("the chat's pictures", () -> pages.size() == 2);
        assertEquals(id, pages.get(pager.getCurrentItem()).getPacketId());
    }

    /**
     * Polls until the activity's RecyclerView has a first child and returns that child. A
     * one-element array carries the view out of the lambda.
     */
    private static View firstCell(Activity activity) throws Exception {
        View[] cell = new View[1];
        TestHost.waitFor("the cells of " + activity.getClass().getSimpleName(), () -> {
            RecyclerView list = activity.findViewById(R.id.recyclerView);
            // Each poll measures and lays out the list at 480×800, because rows only become child
            // views once the list has been laid out.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            cell[0] = list.getChildCount() > 0 ? list.getChildAt(0) : null;
            return cell[0] != null;
        });
        return cell[0];
    }

    /** The device's media store (authority media): its files table, as the media scanner fills it. */
    public static class MediaFiles extends ContentProvider {
        static final List<String> paths = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (int i = paths.size() - 1; i >= 0; i--) {
                String path = paths.get(i);
                // Paths ending in ".jpg" get media type 1 and any other path gets 3.
                int type = path.endsWith(".jpg") ? 1 : 3;
                // A null selection returns every path. Otherwise a row is kept only if the
                // selection text contains "media_type = " followed by its type.
                if (selection != null && !selection.contains("media_type = " + type)) continue;
                Object[] row = new Object[projection.length];
                // The _id column gets the list index plus one, and every other column gets the
                // path. With one photo, its row is _id 1 and the path in each remaining column.
                for (int k = 0; k < projection.length; k++) row[k] = projection[k].equals("_id") ? i + 1 : path;
                c.addRow(row);
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
