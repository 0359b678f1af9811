/*
 * Uploads queued chat files to the file server over HTTP, as the sending subclass of the transfer
 * service. transferFileInternal takes items one at a time from the shared queue. For each item it
 * may compress a picture or video, uploads a thumbnail through sendPreview, and then posts the
 * file with OkHttp. The request body is wrapped in ProgressRequestBody, so each written chunk
 * updates the foreground notification and posts a progress event. The item's status is written and
 * broadcast before the upload, on success and on failure. A stop request sets isTransferAbort,
 * which both the compression step and the progress listener check, and stopInternal also halts a
 * running video compression.
 */
package kz.prilano.VTalk.service.file_transfer;

import android.content.Context;
import android.support.v7.app.NotificationCompat;
import android.util.Base64;

import de.greenrobot.event.EventBus;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.ChatItemCompress;
import kz.prilano.VTalk.core.Events.FileCompressEvent;
import kz.prilano.VTalk.core.Events.FileProgressEvent;
import kz.prilano.VTalk.core.Events.ForegroundProgressEvent;
import kz.prilano.VTalk.core.Events.ForegroundStartEvent;
import kz.prilano.VTalk.core.Events.ForegroundStopEvent;
import kz.prilano.VTalk.core.Log;
import kz.prilano.VTalk.core.VideoConverterKt;
import kz.prilano.VTalk.utils.Utils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class FileSendService extends FileTransferService {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Replaced by a new client for each upload and kept in a field so the progress listener can
     * cancel the running call by its tag.
     */
    private OkHttpClient client = null;

    /**
     * Runs on the worker thread of the call to transferFile that claimed the start flag. The loop
     * ends only when hasTransferItems finds the queue empty, which also clears transferInProgress
     * under the queue lock.
     */
    protected void transferFileInternal() {
        Log.i(TAG, "sendFileInternal start");
        transferInProgress = true;
        executeEvent( new ForegroundStartEvent( FOREGROUND_SEND_ID ) );
        while ( hasTransferItems() ) {
            Log.i(TAG, "sendFileInternal while start");
            // Reset for each item, so an abort aimed at the previous item does not cancel this
            // one.
            isTransferAbort = false;
            // The head item stays in the list until the end of its iteration, so stopTransferFile
            // matches it through transferChatId instead of removing it.
            ChatItem item = transferItems.get( 0 );
            final long chatId = item.getId();
            transferChatId = chatId;
            final String toUser = contactManager.getUser( item.getContactToId() );
            String fileName = item.getMessageText();
            String packetId = item.getPacketId();
            String fileType = String.valueOf( item.getMessageType() );
            // Status 3 is written and broadcast before compression or upload begins.
            setFileChatStatus( 3, chatId, toUser );

            // Files ending in .gif are never compressed, even when the item asks for compression.
            if (item instanceof ChatItemCompress && !fileName.toLowerCase().endsWith(".gif")) {
                boolean compress = ( (ChatItemCompress) item ).isCompress();
                Log.i(TAG, "compress = " + compress);
                if (compress) {
                    if ( item.getMessageType() == 3 ) {
                        File inFile = new File(fileName);
                        // The compressed copy keeps the input's file name inside the app file
                        // directory. The stored message text is updated so that the record and all
                        // later steps use the copy.
                        String outFileName = Utils.getFilePath(  ) + inFile.getName();
                        Utils.compressPicture( fileName, outFileName );
                        fileName = outFileName;
                        dataHelper.setMessageText(chatId, fileName);
                        EventBus.getDefault().post(new FileCompressEvent( chatId, fileName, toUser));
                    } else if ( item.getMessageType() == 5 ) {
                        File inFile = new File(fileName);
                        String outFileName = Utils.getFilePath(  ) + inFile.getName();
                        // Blocks until the conversion finishes. The compressed path is used only
                        // when this returns true; otherwise the original file is sent.
                        boolean res = VideoConverterKt.getVideoConverter(this).compressSync( fileName, outFileName );
                        if (res) {
                            fileName = outFileName;
                            dataHelper.setMessageText(chatId, fileName);
                            EventBus.getDefault().post(new FileCompressEvent( chatId, fileName, toUser));
                        }
                    }
                }
            }

            try {
                // An abort that arrives during compression skips the upload and ends in the
                // failure path with status 2.
                if (isTransferAbort) {
                    throw new Exception("sendText file aborted");
                }
                String aspectR = null;
                // Only message types 3 and 5 get a thumbnail. sendPreview's return value is
                // ignored, so a failed preview does not stop the file upload.
                if ( item.getMessageType() == 3 || item.getMessageType() == 5 ) {
                    aspectR = Utils.createThumb( fileName, item.getMessageType() );
                    Log.i(TAG, "sendPreview, aspect " + aspectR);
                    sendPreview( toUser, fileName, aspectR );
                }
                File file = new File(fileName);
                String shortFileName = Utils.getShortFileName( file.getName(), 50 );
                // The length in bytes serves both as the size check and as the notification's
                // progress maximum, because progress is reported as a byte count.
                transferMax = (int)file.length();
                // 100 MB upload limit
                if ( transferMax > MAX_FILE_SIZE) {
                    throw new Exception("File too big");
                }

                //using okhttp post
                String user = preferences.getConnectionLogin();
                String pass = preferences.getConnectionPassword();
                String userCredentials = user + ":" + pass;
                // The header is "Basic " plus the UTF-8 bytes of "login:password" in Base64
                // without line breaks.
                String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes("UTF-8"), Base64.NO_WRAP);


                final MediaType MEDIA_TYPE_MARKDOWN
                        = MediaType.parse("text/x-markdown; charset=utf-8");

                // The listener runs on this worker thread for every chunk written, because
                // execute() below is synchronous. Once an abort is flagged, it cancels the call
                // that has the same tag as the one set on the request.
                RequestBody requestBody = new ProgressRequestBody(
                        RequestBody.create( MEDIA_TYPE_MARKDOWN, file ),
                        new ProgressRequestBody.Listener() {
                            @Override
                            public void onProgress(int progress) {
                                if (isTransferAbort) {
                                    Utils.cancelCallWithTag( client, item.getMessageText() );
                                }

                                transferProgress = progress;
                                executeEvent( new ForegroundProgressEvent( FOREGROUND_SEND_ID, transferMax, progress, toUser ));
                                EventBus.getDefault().post(new FileProgressEvent( chatId, transferMax, progress ));
                            }
                        }
                );

                // The file name is shortened to 50 characters and sent Base64-encoded in a header.
                // Size, type and packet id travel as headers beside the raw file body.
                Request.Builder builder = new Request.Builder()
                        .url("http://files.example:8000/post")
                        .post( requestBody )
                        .addHeader("Connection", "Keep-Alive")
                        .addHeader("Content-Type", "multipart/form-data")
                        .addHeader("To", Utils.detachDomain( toUser ))
                        .addHeader("Filename", Base64.encodeToString(shortFileName.getBytes("UTF-8"), Base64.NO_WRAP))
                        .addHeader("Filetype", fileType)
                        .addHeader("Filesize", Long.toString( file.length()))
                        .addHeader("Msgid", packetId)
                        .tag( item.getMessageText() )
                        .addHeader("Authorization", basicAuth);


                // The Replyto header carries the packet id of the quoted message and is added only
                // for replies.
                if (item.getReplyChatItem() != null) {
                    builder.addHeader( "Replyto", item.getReplyChatItem().getPacketId() );
                }

                // The aspect value is stored and sent only when createThumb returned one.
                if (aspectR != null) {
                    dataHelper.setMessageAspectR(chatId, aspectR);
                    builder.addHeader("Aspectr", aspectR);
                }


                Request request = builder.build();
                client = new OkHttpClient();
                Response response = client.newCall(request).execute();

                // Success needs both a 2xx code and this exact body text; anything else is thrown
                // and handled as a failure.
                if ( response.isSuccessful() ) {
                    String serverResponse = response.body().string();
                    if ( serverResponse.equals("File uploaded successfully") ) {
                        setFileChatStatus( 5, chatId, toUser );
                        Log.i(TAG, "The file is uploaded successfully.");
                    }
                    else {
                        response.close();
                        throw new Exception("Failed, server return " + serverResponse);
                    }
                } else {
                    response.close();
                    throw new IOException("Unexpected code " + response );
                }

                // Reached only on success; the failure branches close the response before they
                // throw.
                response.close();
            }
            catch (Exception ex) {
                if ( ex.getMessage() != null )
                    Log.e(TAG, ex.getMessage());
                ex.printStackTrace();
                setFileChatStatus( 2, chatId, toUser );
            }

            // The queue is changed under the same lock as addUnique and stopTransferFile.
            synchronized (this) {
                transferItems.remove( item );
            }
            // Restores the idle values returned by the getters between items.
            transferMax = 100;
            transferProgress = 0;
        }

        // Reached only after hasTransferItems reports an empty queue; removes the notification and
        // stops the service.
        executeEvent( new ForegroundStopEvent( FOREGROUND_SEND_ID ) );
        Log.i(TAG, "sendFileInternal stop");
    }

    /**
     * Stops only a video compression in progress. An upload is cancelled by the progress listener
     * when it sees isTransferAbort.
     */
    protected void stopInternal() {
        if ( VideoConverterKt.getVideoConverter(this).isVideoCompressInProgress() ) {
            VideoConverterKt.getVideoConverter(this).stop();
        }
    }

    /**
     * Posts the thumbnail file named after the source file with ".thumb" appended, using a fixed
     * Filetype of 10. Returns 0 only when the server body equals the success text, and 1 on any
     * other reply or on an exception.
     */
    public int sendPreview(String toUser, String fileName, String aspectR ) {
        int ret = 1;
        File file = new File(Utils.getFilePath() + new File(fileName).getName() + ".thumb");
        String user = preferences.getConnectionLogin();
        String pass = preferences.getConnectionPassword();
        HttpURLConnection connection = null;
        FileInputStream fileInputStream = null;
        DataOutputStream outputStream = null;

        try {
            String shortFileName = Utils.getShortFileName( file.getName(), 50 );
            URL url = new URL( "http://files.example:8000/post" );

            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput( true );
            connection.setDoOutput( true );
            connection.setUseCaches( false );
            connection.setRequestMethod( "POST" );
            connection.setRequestProperty( "Connection" , "Keep-Alive" );
            connection.setRequestProperty( "Content-Type" , "multipart/form-data" );
            connection.setRequestProperty( "To", Utils.detachDomain(toUser) );
            connection.setRequestProperty("Filename", Base64.encodeToString(shortFileName.getBytes("UTF-8"), Base64.NO_WRAP));
            connection.setRequestProperty("Filetype", Integer.toString(10));
            connection.setRequestProperty("Filesize", Long.toString( file.length() ));
            if (aspectR != null) connection.setRequestProperty("Aspectr", aspectR);

            String userCredentials = user + ":" + pass;
            String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes("UTF-8"), Base64.NO_WRAP);

            connection.setRequestProperty("Authorization", basicAuth);
            connection.setConnectTimeout(FILE_TIMEOUT);
            connection.setReadTimeout(FILE_TIMEOUT);
            connection.connect();

            fileInputStream = new FileInputStream(file);
            outputStream = new DataOutputStream(connection.getOutputStream());
            // Streams the thumbnail in 1 KB chunks.
            byte[] buffer = new byte[1024];
            int bytesRead = -1;

            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            fileInputStream.close();
            outputStream.flush();
            outputStream.close();

            InputStream is = connection.getInputStream();
            StringBuilder b = new StringBuilder();
            int ch;
            while ((ch = is.read()) != -1) b.append((char)ch);
            is.close();
            String s = b.toString();
            if ( s.equals("File uploaded successfully") ) {
                Log.i(TAG, "Preview is uploaded successfully.");
                ret = 0;
            }
            connection.disconnect();
        } catch ( Exception e ) {
            e.printStackTrace();
        } finally {
            closeQuietly( fileInputStream );
            closeQuietly( outputStream );
            if ( connection != null ) connection.disconnect();
        }
        return ret;
    }

    /**
     * Ignores null and logs a failed close without rethrowing.
     */
    private static void closeQuietly( Closeable c ) {
        if ( c == null ) return;
        try {
            c.close();
        } catch ( IOException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Starts this service with the item as an intent extra; the upload then runs on a thread
     * created in onStartCommand.
     */
    public static void sendFile( Context context, ChatItem chatItem ) {
        transferFile( context, chatItem, FileSendService.class );
    }

    public static void stopFile( Context context, long chatId ) {
        stopFile( context, chatId, FileSendService.class );
    }

    /**
     * Sets the title, text and upload icon for the foreground notification created in
     * executeEvent(ForegroundStartEvent).
     */
    @Override
    protected NotificationCompat.Builder setBuilderParams(NotificationCompat.Builder builder) {
        builder.setContentTitle(getString(R.string.file_send_notif_title))
                .setContentText(getString(R.string.file_send_notif_text))
                .setSmallIcon( android.R.drawable.stat_sys_upload );
        return builder;
    }


    /**
     * Decorates another RequestBody. Content type and length come from the delegate, and writeTo
     * passes the bytes through a CountingSink that reports cumulative progress.
     */
    public static class ProgressRequestBody extends RequestBody {

        public interface Listener {
            void onProgress(int progress);
        }

        protected RequestBody mDelegate;
        protected Listener mListener;
        protected CountingSink mCountingSink;

        public ProgressRequestBody(RequestBody delegate, Listener listener) {
            mDelegate = delegate;
            mListener = listener;
        }

        @Override
        public MediaType contentType() {
            return mDelegate.contentType();
        }

        @Override
        public long contentLength() {
            // -1 tells OkHttp that the length is unknown, and is returned if the delegate throws.
            long contentLength = -1;
            try {
                contentLength = mDelegate.contentLength();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return contentLength;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // A fresh counting sink for each write, so the count starts from zero whenever the
            // body is written again.
            mCountingSink = new CountingSink(sink);
            BufferedSink bufferedSink = Okio.buffer( mCountingSink );
            mDelegate.writeTo(bufferedSink);
            // The flush pushes the buffered bytes through the counting sink before writeTo
            // returns; without it the last chunk would be neither counted nor sent.
            bufferedSink.flush();
        }

        protected final class CountingSink extends ForwardingSink {
            private long bytesWritten = 0;

            public CountingSink(Sink delegate) {
                super(delegate);
            }

            /**
             * Reports the running total after each write. For example, chunks of 8192, 8192 and
             * 3616 bytes report 8192, 16384 and 19992.
             */
            @Override public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                bytesWritten += byteCount;
                mListener.onProgress( (int)bytesWritten );
            }
        }
    }

}
