/*
 * Downloads queued incoming chat files one at a time over HTTP into a folder chosen per sender,
 * overriding the transfer hooks of FileTransferService. transferFileInternal takes the head of the
 * shared transferItems list and rejects file names that resolve outside that folder. It then sends
 * a GET with the Base64 file name and Basic credentials and streams the body to disk, updating
 * transferProgress and posting progress events. It removes the item whatever the outcome.
 * receiveFile and stopFile hand work to the base class. Setting isTransferAbort stops the current
 * download at the next chunk.
 */
package kz.prilano.VTalk.service.file_transfer;

import android.content.Context;
import android.support.v7.app.NotificationCompat;
import android.util.Base64;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.Events.FileProgressEvent;
import kz.prilano.VTalk.core.Events.ForegroundProgressEvent;
import kz.prilano.VTalk.core.Events.ForegroundStartEvent;
import kz.prilano.VTalk.core.Events.ForegroundStopEvent;
import kz.prilano.VTalk.core.Log;
import kz.prilano.VTalk.utils.Utils;

public class FileReceiveService extends FileTransferService {

    private final String TAG = getClass().getSimpleName();

    @Override
    protected void transferFileInternal() {
        Log.i(TAG, "receiveFileInternal start");
        transferInProgress = true;
        executeEvent(new ForegroundStartEvent(FOREGROUND_RECEIVE_ID));

        // Each pass handles exactly one item, the list head, and removes it at the end, so the
        // loop ends once the list is empty.
        while (hasTransferItems()) {
            Log.i(TAG, "receiveFileInternal while start");
            // The abort flag is cleared per item, so aborting one download does not cancel the
            // next.
            isTransferAbort = false;
            ChatItem item = transferItems.get(0);

            long chatId = item.getId();
            transferChatId = chatId;
            String fromUser = contactManager.getUser(item.getContactFromId());
            String fileName = item.getMessageText();
            String user = preferences.getConnectionLogin();
            String pass= preferences.getConnectionPassword();

            // The chat item gets status 3 before the download, then 4 on success or 2 on any
            // failure.
            setFileChatStatus(3, chatId, fromUser);

            HttpURLConnection conn = null;
            OutputStream out = null;
            InputStream in = null;

            try {
                String filePath = Utils.getFilePath(fromUser);
                File file = new File(filePath + fileName);
                // A name such as "../x" resolves outside the sender folder and is rejected before
                // any connection opens. The item then goes through the failure path.
                if (!isInsideFolder(new File(filePath), file)) {
                    throw new IOException("invalid file name: " + fileName);
                }

                URL url = new URL("http://files.example:8000/api/v1/files");
                conn = (HttpURLConnection) url.openConnection();

                // set headers
                conn.setConnectTimeout(FILE_TIMEOUT);
                conn.setReadTimeout(FILE_TIMEOUT);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("GET");
                // The name is sent as UTF-8 Base64 with NO_WRAP, so non-ASCII names fit in a
                // single-line header value.
                byte[] bytes = fileName.getBytes("UTF-8");
                String str = Base64.encodeToString(bytes, Base64.NO_WRAP);
                conn.setRequestProperty("Filename", str);
                String credentials = user + ":" + pass;
                // Standard HTTP Basic authentication: "login:password" is Base64-encoded after the
                // word Basic.
                String basic = "Basic " + Base64.encodeToString(
                        credentials.getBytes("UTF-8"), Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", basic);

                // receive data
                Log.w(TAG, "receiving file: " + file.getAbsolutePath());
                out = new FileOutputStream(file);
                in = conn.getInputStream();

                byte[] buffer = new byte[4096];
                int bytesRead;
                int count = 0, maxCount = 10;
                // The expected size comes from the chat item and is cast to int. Progress counts
                // the bytes actually read, which may differ from it.
                int progress = 0, max = (int) item.getMessageSize();
                transferMax = max;

                while ((bytesRead = in.read(buffer)) != -1) {
                    // The abort flag is checked once per chunk. Throwing here reaches the catch,
                    // which marks the item with status 2.
                    if (isTransferAbort) {
                        throw new Exception("receive file aborted");
                    }
                    out.write(buffer, 0, bytesRead);
                    progress += bytesRead;
                    transferProgress = progress;
                    // Events fire every 10 reads, so at most every 40,960 bytes with this
                    // 4096-byte buffer. A file needing fewer than 10 reads posts no progress
                    // event.
                    if (++count == maxCount) {
                        count = 0;
                        executeEvent(new ForegroundProgressEvent(FOREGROUND_RECEIVE_ID, max,
                                progress, fromUser));
                        EventBus.getDefault().post(new FileProgressEvent(chatId, max, progress));
                    }
                }

                out.close();
                in.close();
                setFileChatStatus(4, chatId, fromUser);

            } catch (Exception e) {
                // The response code is read only for logging. If reading it fails too, 0 is
                // logged.
                setFileChatStatus(2, chatId, fromUser);
                if (conn != null) {
                    int err = 0;
                    try {
                        err = conn.getResponseCode();
                    } catch (IOException err1) {
                        err1.printStackTrace();
                    }
                    Log.e(TAG, "server error " + err);
                }
            } finally {
                // Releases the streams and the connection on every path, including after an
                // exception thrown before they were opened.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Removing the item under this object's lock means it leaves the queue whether it
            // succeeded, failed or was aborted.
            synchronized (this) {
                transferItems.remove(item);
            }
            // Progress fields are reset between items so the next file starts from zero.
            transferMax = 1;
            transferProgress = 0;
            Log.i(TAG, "receiveFileInternal while stop");
        }

        executeEvent(new ForegroundStopEvent(FOREGROUND_RECEIVE_ID));
        Log.i(TAG, "receiveFileInternal end");
    }

    /**
     * A separator is appended so that a folder such as /a/b does not accept /a/bc/file. Canonical
     * paths resolve ".." and links before the comparison.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }

    @Override
    protected void stopInternal() {

    }

    /**
     * Queues the item through the base class, which targets this service class.
     */
    public static void receiveFile(Context context, ChatItem chatItem) {
        transferFile(context, chatItem, FileReceiveService.class);
    }

    public static void stopFile(Context context, long chatId) {
        stopFile(context, chatId, FileReceiveService.class);
    }

    /**
     * Sets the title, text and download icon of the notification built by the base class.
     */
    @Override
    protected NotificationCompat.Builder setBuilderParams(NotificationCompat.Builder builder) {
        builder.setContentTitle(getString(R.string.file_receive_notif_title))
                .setContentText(getString(R.string.file_receive_notif_text))
                .setSmallIcon(android.R.drawable.stat_sys_download);
        return builder;
    }
}
