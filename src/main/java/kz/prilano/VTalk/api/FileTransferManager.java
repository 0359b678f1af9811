/*
 * Downloads message previews and avatars from a file server over HTTP, uploads an avatar, and
 * records status changes for file messages. Every request carries Basic auth built from the stored
 * connection login and password. Each network method opens its own HttpURLConnection, copies data
 * in 1024-byte chunks, and closes its streams and disconnects in a finally block. Exceptions are
 * caught and printed, so callers learn about failure only through return values or posted events.
 * Status changes and full avatar loads are reported on the default EventBus, and getInstance hands
 * out one shared instance.
 */
package kz.prilano.VTalk.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Base64;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.api.database.DataHelper;
import kz.prilano.VTalk.api.database.DataHelperKt;
import kz.prilano.VTalk.core.Events.AvatarLoadEvent;
import kz.prilano.VTalk.core.Events.FileStatusEvent;
import kz.prilano.VTalk.core.Log;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.ContactManagerKt;
import kz.prilano.VTalk.utils.SimpleUtilsKt;
import kz.prilano.VTalk.utils.Utils;

public class FileTransferManager implements Constants {
  private final String TAG = getClass().getSimpleName();
  private ContactManager contactManager;
  /**
   * Created lazily by getInstance and then reused, so only the first Context passed in is ever
   * used.
   */
  private static FileTransferManager fileTransferManager = null;
  private DataHelper dataHelper;
  private Preferences preferences;

  public FileTransferManager(Context context) {
    contactManager = ContactManagerKt.getContactManager(context);
    dataHelper = DataHelperKt.getDataHelper(context);
    preferences = PreferencesKt.getPreferences(context);
  }

  /**
   * Any Context given after the first call is ignored, because the cached instance is returned
   * unchanged.
   */
  public static FileTransferManager getInstance(Context context) {
    if (fileTransferManager == null)
      fileTransferManager = new FileTransferManager(context);

    return fileTransferManager;
  }

  /**
   * The status is always written to the message first. A read date is stamped only when user is
   * the contact of the open chat and equalsToFirst accepts status against 2, 4, 5 and 6. user must
   * not be null, because equals is called on it.
   */
  public void setFileChatStatus(int status, long chatId, String user) {
    dataHelper.modifyMessageStatus(chatId, status);
    Long readDate = null;
    if (user.equals(contactManager.getChatUser())) {
      if (SimpleUtilsKt.equalsToFirst(status, 2, 4, 5, 6)) {
        readDate = Utils.getUnixTime();
        dataHelper.setMessageReadDate(chatId, readDate);
      }
    }
    // This event is posted on every call. readDate stays null unless it was stamped above.
    EventBus.getDefault().post(new FileStatusEvent(chatId, status, readDate, user));
  }

  /**
   * Returns 0 only after the whole thumbnail is copied to disk. It returns 1 on any exception or
   * when the path is rejected. The server file is named fileName plus ".thumb", and the local copy
   * goes into the folder that Utils.getFilePath returns for from.
   */
  public int receivePreview(String from, String fileName) {
    String user = preferences.getConnectionLogin();
    String pass = preferences.getConnectionPassword();

    int ret = 1;

    try {
      URL url = new URL("http://files.example:8000/api/v1/files");
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(FILE_TIMEOUT);
      conn.setReadTimeout(FILE_TIMEOUT);
      conn.setDoInput(true);
      conn.setUseCaches(false);
      conn.setRequestMethod("GET");
      // The name is sent Base64-encoded from UTF-8 with NO_WRAP, so no newline ends up inside the
      // header value. For example, fileName "a.jpg" sends the encoding of "a.jpg.thumb".
      conn.setRequestProperty("Filename", Base64.encodeToString((fileName + ".thumb").getBytes("UTF-8"), Base64.NO_WRAP));

      String userCredentials = user + ":" + pass;
      // The credentials are "login:password", UTF-8 encoded and Base64'd without line wrapping, as
      // the Basic scheme expects.
      String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes("UTF-8"), Base64.NO_WRAP);
      conn.setRequestProperty("Authorization", basicAuth);

      // 3. Selecciona el canal de Input para Leer el archivo a descargar
      String folderPath = Utils.getFilePath(from);
      // folderPath is joined to the name with no separator added, so the target file sits inside
      // the folder only if folderPath already ends with one.
      File file = new File(folderPath + fileName + ".thumb");
      // A fileName containing ".." segments can canonicalize to a path outside the folder. Such a
      // name is refused here, before any file is created, and 1 is returned.
      if (!isInsideFolder(new File(folderPath), file)) {
        Log.w(TAG, "preview path outside of folder: " + fileName);
        return ret;
      }
      Log.w(TAG, "preview path: "+file.getAbsolutePath());
      // The local file is opened before the response is read. If the download fails, an empty or
      // partial .thumb can be left behind while ret stays 1.
      OutputStream outputStream = new FileOutputStream(file);
      InputStream inputStream = null;
      try {
        // Connecting and reading happen here. If the server answers with an error status,
        // HttpURLConnection throws an IOException, which the outer catch turns into a return of 1.
        inputStream = conn.getInputStream();

        // 4. Lee el archivo a descargar y lo almacena en el Sistema de Archivos
        byte[] buffer = new byte[1024];
        int bytesRead = -1;

        while ((bytesRead = inputStream.read(buffer)) != -1) {
          outputStream.write(buffer, 0, bytesRead);
        }
      } finally {
        outputStream.close();
        if (inputStream != null) inputStream.close();
        conn.disconnect();
      }
      Log.i(TAG, "The file downloaded successfully.");
      ret = 0;


    } catch (Exception e) {
      e.printStackTrace();
    }

    return ret;
  }

  /**
   * Both paths are canonicalized, which resolves ".." and symlinks. A trailing separator is then
   * added to the base before the prefix test. For example, with base /a/b, /a/b/x.thumb passes,
   * while /a/bc/x and /a/b itself fail. A canonicalization IOException reaches the caller's catch.
   */
  private static boolean isInsideFolder(File folder, File file) throws IOException {
    String base = folder.getCanonicalPath();
    String target = file.getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return target.startsWith(prefix);
  }


  /**
   * POSTs the image bytes as the request body. The Filename header says "full" or "small", and
   * Filegroup is sent only when groupUser is non-null. The server's reply is only logged, and
   * errors are printed rather than thrown.
   */
  public void saveAvatar(@NonNull byte[] bitmap, boolean isFull, String groupUser) {
    Log.i(TAG, "upload avatar isFull " + isFull);
    try {


      URL url = new URL("http://files.example:8000/avatarPost");
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setUseCaches(false);
      conn.setRequestMethod("POST");

      conn.setRequestProperty("Connection", "Keep-Alive");
      conn.setRequestProperty("Content-Type",  "multipart/form-data");
      conn.setRequestProperty("Filename", isFull ? "full" : "small");
      if (groupUser != null) conn.setRequestProperty("Filegroup", groupUser);

      String user = preferences.getConnectionLogin();
      String pass = preferences.getConnectionPassword();

      String userCredentials = user + ":" + pass;
      String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes("UTF-8"), Base64.NO_WRAP);
      conn.setRequestProperty("Authorization", basicAuth);

      conn.setConnectTimeout(FILE_TIMEOUT);

      // All headers must be set before connect. After this point, only the body can be written.
      conn.connect();

      DataOutputStream outputStream = null;
      InputStream is = null;
      try {
        // The body is the bitmap bytes copied as they are, with no extra framing added around
        // them.
        InputStream inputStream = new ByteArrayInputStream(bitmap);
        outputStream =
          new DataOutputStream(conn.getOutputStream());

        byte[] buffer = new byte[1024];
        int bytesRead = -1;

        long uploadedBytes = 0;

        while ((bytesRead = inputStream.read(buffer)) != -1) {
          outputStream.write(buffer, 0, bytesRead);
          uploadedBytes+=bytesRead;
        }

        outputStream.flush();
        inputStream.close();

        is = conn.getInputStream();

        // The reply is read one byte at a time, and each byte is cast to a char. Only single-byte
        // characters therefore come out unchanged in the log.
        StringBuffer b = new StringBuffer();
        int ch;
        while ((ch = is.read()) != -1) {
          b.append((char) ch);
        }

        String s = b.toString();
        Log.i(TAG, "server return " + s);
      } finally {
        if (is != null) is.close();
        if (outputStream != null) outputStream.close();

        conn.disconnect();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Downloads the user's "full" avatar into avatar.jpg in that user's folder, then posts an
   * AvatarLoadEvent. The event carries the file path, or null when the result is unusable.
   */
  public void loadAvatarFull(String user) {
    android.util.Log.i(TAG, "load avatar");

    long size = 0;

    String outFile = null;

    try {
      URL url = new URL("http://files.example:8000/avatarGet");
      File path = new File(Utils.getFilePath(user));
      // outFile is set before any network call. A later failure therefore still reaches the size
      // check and event below; only an exception before this point suppresses the event.
      outFile  = path.getAbsolutePath() + "/avatar.jpg";
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(FILE_TIMEOUT);
      conn.setReadTimeout(FILE_TIMEOUT);
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setUseCaches(false);
      conn.setRequestMethod("GET");
      // The User header gets the login with its domain removed by Utils.detachDomain.
      conn.setRequestProperty("User", Utils.detachDomain(user));
      conn.setRequestProperty("Filename", "full");

      String userCredentials = preferences.getConnectionLogin() + ":" + preferences.getConnectionPassword();
      String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes("UTF-8"), Base64.NO_WRAP);
      conn.setRequestProperty("Authorization", basicAuth);


      // 3. Selecciona el canal de Input para Leer el archivo a descargar
      File file = new File(outFile);
      OutputStream outputStream = new FileOutputStream(file);
      InputStream inputStream = null;
      try {
        inputStream = conn.getInputStream();

        // 4. Lee el archivo a descargar y lo almacena en el Sistema de Archivos
        byte[] buffer = new byte[1024];
        int bytesRead = -1;

        while ((bytesRead = inputStream.read(buffer)) != -1) {
          outputStream.write(buffer, 0, bytesRead);
          // size is used only in the completion log line.
          size += bytesRead;
        }
      } finally {
        outputStream.close();
        if (inputStream != null) inputStream.close();

        conn.disconnect();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    Log.i(TAG, "avatar load complete, size = " + size);

    if (outFile != null) {
      File file = new File(outFile);
      // A missing file, or one shorter than 1024 bytes, is reported as null. For example, a failed
      // request that leaves a 0-byte avatar.jpg produces AvatarLoadEvent(null).
      if (!file.exists() || file.length() < 1024) outFile = null;
      EventBus.getDefault().post(new AvatarLoadEvent(outFile));
    }
  }

  /**
   * Uses the same request as loadAvatarFull but with Filename "small", and keeps the bytes in
   * memory instead of writing a file. It returns null if any step throws.
   */
  public byte[] loadAvatarSmall(String user) {
    Log.i(TAG, "load avatar small");

    long size = 0;
    byte[] ret = null;
    try {
      URL url = new URL("http://files.example:8000/avatarGet");
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(FILE_TIMEOUT);
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setUseCaches(false);
      conn.setRequestMethod("GET");
      conn.setRequestProperty("User", Utils.detachDomain(user));
      conn.setRequestProperty("Filename", "small");

      String userCredentials = preferences.getConnectionLogin() + ":" + preferences.getConnectionPassword();
      String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes("UTF-8"), Base64.NO_WRAP);
      conn.setRequestProperty("Authorization", basicAuth);


      // 3. Selecciona el canal de Input para Leer el archivo a descargar
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      InputStream inputStream = null;
      try {
        inputStream = conn.getInputStream();


        // 4. Lee el archivo a descargar y lo almacena en memoria
        byte[] buffer = new byte[1024];
        int bytesRead = -1;

        while ((bytesRead = inputStream.read(buffer)) != -1) {
          outputStream.write(buffer, 0, bytesRead);
          size += bytesRead;
        }
      } finally {
        if (inputStream != null) inputStream.close();
        conn.disconnect();
      }
      // This line is reached only when the read loop and the finally block completed without an
      // exception. A failed read therefore returns null, not partial bytes.
      ret = outputStream.toByteArray();

      outputStream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    Log.i(TAG, "avatar load complete, size = " + size);
    return ret;

  }
}
