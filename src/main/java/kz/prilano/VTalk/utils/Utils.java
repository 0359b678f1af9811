/*
 * Static helpers used across the app, grouped by theme: build flavour, bit flags and time; XMPP
 * addresses, presence and the compressed auth IQ payload; phone numbers, countries and
 * address-book lookup; message previews and autoload rules; app folders and chat files; bitmap
 * decoding, thumbnails and avatar display; and small UI, permission, notification and intent
 * helpers. getFilePath and getFileNameForChat decide where chat files and thumbnails live, and
 * createThumb and delFile build the same paths, so files are deleted where they were written.
 * Avatar display first tries showAvatarNow and reads from the database only when that returns
 * false.
 */
package kz.prilano.VTalk.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.LruCache;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.ipaulpro.afilechooser.utils.FileUtils;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jxmpp.util.XmppStringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import kz.prilano.VTalk.BuildConfig;
import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.MyApp;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.main.MainActivity;
import kz.prilano.VTalk.api.Preferences;
import kz.prilano.VTalk.api.PreferencesKt;
import kz.prilano.VTalk.api.database.DataHelper;
import kz.prilano.VTalk.api.database.DataHelperKt;
import kz.prilano.VTalk.core.AsyncImageLoader;
import kz.prilano.VTalk.core.BackgroundItem;
import kz.prilano.VTalk.core.ChatContactItem;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.ContactItem;
import kz.prilano.VTalk.core.CountryItem;
import kz.prilano.VTalk.core.FileOpen;
import kz.prilano.VTalk.core.InfoItem;
import kz.prilano.VTalk.core.Log;
import kz.prilano.VTalk.core.RecyclerViewAdapter;
import kz.prilano.VTalk.core.TaskListener;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.ContactManagerKt;
import kz.prilano.VTalk.repo.ContextDataRepo;
import kz.prilano.VTalk.service.XMPPService;
import kz.prilano.VTalk.service.file_transfer.FileTransferService;
import kz.prilano.call.call.VersionUtilsKt;
import kz.prilano.call.call.VibrateUtils;
import kz.prilano.call.utils.LogUtilsKt;
import kz.prilano.call.utils.PhoneUtils;
import kz.prilano.call.utils.StringUtilsKt;
import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * Static helpers shared by the Java and Kotlin code: files, avatars, dialogs, intents, dates and
 * the auth IQ payload encoding.
 */
public class Utils implements Constants {

    /**
     * Sorts chronologically as text, which FileExplorerItem relies on.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
    /**
     * Day-first form for display; unlike dateFormat, its text does not sort chronologically.
     */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     * Side in pixels of the square small avatar. It is also the unit that cacheSize divides by and
     * the size of the getColorBitmap placeholders.
     */
    private static final int AVATAR_SMALL_SIZE = 200;
    private static final int AVATAR_FULL_SIZE = 1024;
    /**
     * Longest side in pixels of the pictures decoded by getBitmap and compressPicture.
     */
    private static final int PICTURE_SIZE = 1280;
    /**
     * Longest side of picture thumbnails made by createThumb; video thumbnails take the system
     * mini size instead.
     */
    private static final int THUMB_SIZE = 320;

    /**
     * Palette indexed by getColor. Changing its order or length changes the colour that every
     * existing name gets.
     */
    private static final int[] NAME_COLORS = {0xffe57373, 0xfff06292, 0xffba68c8, 0xff9575cd,
            0xff7986cb, 0xff64b5f6, 0xff4fc3f7, 0xff4dd0e1, 0xff4db6ac, 0xff81c784, 0xffaed581,
            0xffff8a65, 0xffffb74d, 0xffa1887f, 0xff90a4ae};

    // ---- build, time, misc ----

    /**
     * The flavour decides the build type: APP_VTALK, APP_ITYS, APP_SIGNAL or APP_RUTA.
     */
    public static int getBuildType() {
        // BuildConfig.FLAVOR is the Gradle product flavour name; any name not listed here gives
        // APP_VTALK.
        switch (BuildConfig.FLAVOR) {
            case "itys":
                return APP_ITYS;
            case "signal":
                return APP_SIGNAL;
            case "ruta":
                return APP_RUTA;
            default:
                return APP_VTALK;
        }
    }

    public static int getVersion(Context context) {
        try {
            return VersionUtilsKt.getAppVersionCode(context);
        } catch (PackageManager.NameNotFoundException ex) {
            // Falls back to 0 when the app's own package info cannot be read.
            return 0;
        }
    }

    /**
     * Milliseconds, like the message dates it is compared with.
     */
    public static long getUnixTime() {
        return System.currentTimeMillis();
    }

    public static int compare(long x, long y) {
        return Long.compare(x, y);
    }

    public static void sleep(long ms) {
        try {
            // An interrupt ends the sleep early and is only logged. The thread's interrupted
            // status stays cleared, so a loop such as waitRoster goes on.
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public static String getTag(Object object) {
        return LogUtilsKt.getTAG(object);
    }

    public static boolean checkPrefFlag(int flags, int flag) {
        // flag may hold several bits; the result is true when any of them is set in flags, e.g.
        // flags 0b0101 with flag 0b0100 gives true.
        return (flags & flag) != 0;
    }

    public static int setPrefFlag(int flags, int flag, boolean on) {
        // For example, setPrefFlag(0b0101, 0b0100, false) gives 0b0001, and with true it leaves
        // 0b0101 unchanged.
        return on ? flags | flag : flags & ~flag;
    }

    public static RecyclerViewAdapter.Indexed getIndexItem(int id, List<? extends RecyclerViewAdapter.Indexed> items) {
        // Linear search that returns the first item with that id, or null when none has it.
        for (RecyclerViewAdapter.Indexed item : items) {
            if (item.getIndexField() == id) return item;
        }
        return null;
    }

    public static long getCrc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        // The CRC32 value is unsigned and fits 32 bits, so it lies in 0 to 4294967295 and is never
        // negative.
        return crc.getValue();
    }

    /**
     * Number of avatars the LruCache holds: an eighth of the heap over one small avatar's size.
     */
    public static int cacheSize() {
        // The result is an entry count. With a 256 MB heap, one eighth is 33554432 bytes and a
        // small avatar is 200 × 200 × 4 = 160000 bytes, giving 209 entries.
        return (int) (Runtime.getRuntime().maxMemory() / 8 / (AVATAR_SMALL_SIZE * AVATAR_SMALL_SIZE * 4));
    }

    /**
     * Updates target in place from source, matched by id: gone items are removed, the others get
     * source's values (keeping their selection), new ones are appended.
     */
    public static void syncContactLists(ArrayList<ContactItem> target, ArrayList<ContactItem> source) {
        // Missing items are collected first and removed after the loop, because removing from
        // target while the for-each iterates it would throw ConcurrentModificationException.
        ArrayList<ContactItem> removed = new ArrayList<>();
        for (ContactItem item : target) {
            boolean found = false;
            for (ContactItem sourceItem : source) {
                if (sourceItem.getId() == item.getId()) {
                    boolean selected = item.isSelected();
                    // The selection is read before the copy and written back after it, so the
                    // copied values cannot change what the user has ticked.
                    ContactItem.copyValues(sourceItem, item);
                    item.setSelected(selected);
                    found = true;
                    break;
                }
            }
            if (!found) removed.add(item);
        }
        target.removeAll(removed);
        // The second pass appends the source items whose id is absent from target. They are added
        // as the source objects themselves, not as copies.
        for (ContactItem sourceItem : source) {
            boolean found = false;
            for (ContactItem item : target) {
                if (item.getId() == sourceItem.getId()) {
                    found = true;
                    break;
                }
            }
            if (!found) target.add(sourceItem);
        }
    }

    public static boolean isFieldExist(SQLiteDatabase db, String table, String column) {
        boolean exists = false;
        Cursor cur = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (cur.moveToNext()) {
            if (column.equals(cur.getString(cur.getColumnIndex("name")))) {
                exists = true;
                break;
            }
        }
        // The cursor is closed on both paths, whether a match broke the loop or the rows ran out.
        cur.close();
        return exists;
    }

    public static void writeToLog(String tag, String text) {
        // DEBUG_FILE is a constant of the build; when it is false, nothing touches storage.
        if (!DEBUG_FILE) return;
        // Append mode adds one line per call to log.txt in the app folder, which getFilePath
        // creates if needed.
        try (OutputStream out = new FileOutputStream(getFilePath() + "log.txt", true)) {
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + tag + ": " + text + "\n";
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static void sendAnalytics(String tag, String category, String action, String label) {
        // The event is logged locally even when no tracker exists.
        Log.i(tag, "analytics " + category + " / " + action + " / " + label);
        Tracker tracker = MyApp.tracker();
        // Without a tracker from MyApp, only the local log line is written.
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category).setAction(action).setLabel(label).build());
        }
    }

    public static void sendAnalyticsInputPanel(String action, String tag) {
        // The parameter order differs from sendAnalytics: action comes first here, the category is
        // always ACAT_CHAT and the label is fixed.
        sendAnalytics(tag, ACAT_CHAT, action, "InputPanel");
    }

    // ---- XMPP ----

    public static String attachDomain(String user) {
        // The login is null before registration.
        return user == null ? null : StringUtilsKt.attachDomain(user);
    }

    public static String detachDomain(String user) {
        // A null user stays null, as in attachDomain.
        return user == null ? null : StringUtilsKt.detachDomain(user);
    }

    public static String getConnectionDomain() {
        return CONNECTION_DOMAIN;
    }

    public static String getUserXMPP(String jid) {
        // parseBareJid drops the resource part, e.g. "name@host/phone" becomes "name@host".
        return XmppStringUtils.parseBareJid(jid);
    }

    public static int getPresenceMode(Presence presence) {
        // Availability is checked first, so the mode of an unavailable presence is never
        // consulted.
        if (!presence.isAvailable()) return PRESENCE_UNAVAILABLE;
        switch (presence.getMode()) {
            case chat:
                return PRESENCE_CHAT;
            case away:
                return PRESENCE_AWAY;
            case xa:
                return PRESENCE_XA;
            case dnd:
                return PRESENCE_DND;
            default:
                // The available mode, and any mode not listed, gives PRESENCE_AVAILABLE.
                return PRESENCE_AVAILABLE;
        }
    }

    /**
     * Waits up to ROSTER_ATTEMPTS × ROSTER_DELAY ms for the roster to load.
     */
    public static void waitRoster(Roster roster) {
        // The method returns as soon as the roster is loaded or the attempts run out, without
        // saying which, so callers must check isLoaded themselves.
        for (int i = 0; i < ROSTER_ATTEMPTS && !roster.isLoaded(); i++) {
            sleep(ROSTER_DELAY);
        }
    }

    /**
     * Auth IQ payload: the text of the IQ's child element (the JSON request) is zlib-deflated and
     * Base64-encoded (NO_WRAP), and sent as the text of the same element,
     * {@code <query xmlns="urn:xmpp:auth">BASE64</query>}, keeping the IQ's id, type and addresses.
     */
    public static IQ compressIq(IQ iq) {
        // The steps are: take the child element XML, pull out its text with elementText, deflate
        // it to zlib bytes, then Base64 without line breaks so that it is one text node.
        final String data = Base64.encodeToString(deflate(elementText(iq.getChildElementXML().toString())), Base64.NO_WRAP);
        // Besides the stanza fields, the IQ copy constructor carries over the child element's name
        // and namespace, so only the element body differs from the original.
        return new IQ(iq) {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                // This closes the opening tag before the text; without it, the data would land
                // inside the tag.
                xml.rightAngleBracket();
                xml.append(data);
                return xml;
            }
        };
    }

    /**
     * Inverse of compressIq: returns the inflated text of the element, or the element's text as it
     * came when it is not compressed.
     */
    public static String decompressIq(String xml) {
        // elementText strips the wrapping element; XML that does not parse is passed on whole.
        String text = elementText(xml);
        Inflater inflater = new Inflater();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            // Text that is not Base64 makes decode throw IllegalArgumentException, and bytes that
            // are not zlib data make inflate throw DataFormatException. Both return the text
            // unchanged, so a plain JSON payload comes back as it is.
            inflater.setInput(Base64.decode(text, Base64.DEFAULT));
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // Truncated input leaves the inflater waiting for bytes that never come.
                // finished() then stays false, and without this break the loop would never end.
                if (count == 0 && inflater.needsInput()) break;
                out.write(buffer, 0, count);
            }
        } catch (DataFormatException | IllegalArgumentException ex) {
            return text;
        } finally {
            // end frees zlib's native memory on every path, the early return included.
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String elementText(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            // nextTag moves to the first start tag. nextText returns its text, and it throws when
            // the element has child elements, in which case the whole xml is returned.
            parser.nextTag();
            return parser.nextText();
        } catch (XmlPullParserException | IOException ex) {
            return xml;
        }
    }

    private static byte[] deflate(String text) {
        Deflater deflater = new Deflater();
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        // finish must come before the loop; otherwise finished() never becomes true and the loop
        // does not end.
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            // Output is drained in 1024-byte chunks until the deflater reports that all of it has
            // been written.
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    // ---- phone numbers and countries ----

    public static String formatPhone(String phone) {
        return PhoneUtils.INSTANCE.formatPhone(phone);
    }

    /**
     * Digits and '+' only; a local "8…" number gets the "+7" prefix.
     */
    public static String formatTel(String tel) {
        String ret = PhoneUtils.INSTANCE.normalize(tel);
        // The number is normalized before the "8" check, so formatting characters cannot hide the
        // leading digit. Any other number, e.g. one already starting with "+7", is returned as
        // normalized.
        return ret.startsWith("8") ? PhoneUtils.INSTANCE.localFormat(ret) : ret;
    }

    public static String getSimCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The result is the SIM's two-letter country code in lower case, or an empty string when
        // no SIM country is known.
        return tm.getSimCountryIso();
    }

    /**
     * Every region libphonenumber knows, named in the current locale and sorted by name.
     */
    public static ArrayList<CountryItem> getCountries(Context context) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        ArrayList<CountryItem> items = new ArrayList<>();
        for (String region : phoneUtil.getSupportedRegions()) {
            // A locale with only a region lets getDisplayCountry name the country in the default
            // locale's language.
            Locale locale = new Locale("", region);
            String longIso;
            try {
                // getISO3Country throws MissingResourceException for a region without a
                // three-letter code; the two-letter region is then used as longIso.
                longIso = locale.getISO3Country();
            } catch (MissingResourceException ex) {
                longIso = region;
            }
            // The dialling code is stored as text, e.g. region "KZ" gives "7".
            items.add(new CountryItem(locale.getDisplayCountry(), String.valueOf(phoneUtil.getCountryCodeForRegion(region)), region, longIso));
        }
        // The collator of the default locale orders names by that language's rules, so accented
        // and Cyrillic names sort as readers expect, unlike String.compareTo.
        final Collator collator = Collator.getInstance();
        Collections.sort(items, (a, b) -> collator.compare(a.getCaption(), b.getCaption()));
        return items;
    }

    /**
     * Phone and e-mail rows of the address-book contact that has this number; empty if none.
     */
    public static ArrayList<InfoItem> getContactData(Context context, String phone) {
        ArrayList<InfoItem> items = new ArrayList<>();
        // A null or empty number returns the empty list without any query.
        if (phone == null || phone.isEmpty()) return items;
        ContentResolver cr = context.getContentResolver();
        Resources res = context.getResources();
        try {
            // PhoneLookup matches the number whatever way it is formatted in the address book;
            // only the first matching contact is used.
            Cursor cur = cr.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone)),
                    new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
            String contactId = cur.moveToFirst() ? cur.getString(0) : null;
            cur.close();
            if (contactId == null) return items;
            // The second query reads all data rows of that contact: MIMETYPE gives the row kind,
            // DATA1 the value, DATA2 the type code and DATA3 the custom label.
            cur = cr.query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3},
                    ContactsContract.Data.CONTACT_ID + "=?", new String[]{contactId}, null);
            while (cur.moveToNext()) {
                String mime = cur.getString(0);
                if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    // getTypeLabel turns the type code into a localized label, or uses the custom
                    // label when the type is custom.
                    items.add(new InfoItem(InfoItem.TYPE_PHONE, cur.getString(1),
                            Phone.getTypeLabel(res, cur.getInt(2), cur.getString(3)).toString()));
                } else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
                    items.add(new InfoItem(InfoItem.TYPE_EMAIL, cur.getString(1),
                            Email.getTypeLabel(res, cur.getInt(2), cur.getString(3)).toString()));
                }
            }
            // Only phone and e-mail rows are kept; every other row kind is skipped.
            cur.close();
        } catch (Exception ex) {
            // READ_CONTACTS may be missing.
            ex.printStackTrace();
        }
        return items;
    }

    // ---- dates and message texts ----

    public static String getLastMessageDate(long date) {
        return DateTimeUtilsKt.toDateTime(date);
    }

    /**
     * lastActivity is the XEP-0012 idle time in seconds.
     */
    public static String getLastActivityString(Context context, long lastActivity) {
        // lastActivity is turned into a past moment in milliseconds, e.g. 120 seconds gives now
        // minus 120000 ms, shown as about two minutes ago.
        long time = System.currentTimeMillis() - lastActivity * 1000;
        // The text has minute resolution and is relative for up to a week; older moments show an
        // absolute date with the time.
        return DateUtils.getRelativeDateTimeString(context, time, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();
    }

    public static String formatSeconds(int seconds) {
        return DateTimeUtilsKt.toDuration(seconds);
    }

    /**
     * Preview text of a message: its text, or a label for files, media, contacts and stickers.
     */
    public static String getMessageTypeDesc(int type, String text, Context context) {
        switch (type) {
            case CHAT_TYPE_FILE:
                // A file message's text is a path or a file name, and the preview shows only its
                // last part.
                return getFileName(text);
            case CHAT_TYPE_PIC:
                return context.getString(R.string.msg_type_picture);
            case CHAT_TYPE_AUDIO:
                return context.getString(R.string.msg_type_audio);
            case CHAT_TYPE_VIDEO:
                return context.getString(R.string.msg_type_video);
            case CHAT_TYPE_CONTACT:
                // The contact message text is parsed by ChatContactItem, and only the name is
                // shown.
                return context.getString(R.string.msg_type_contact) + ": " + new ChatContactItem(text).getName();
            case CHAT_TYPE_MEME:
                return context.getString(R.string.msg_type_sticker);
            case CHAT_TYPE_GEOPOS:
                return context.getString(R.string.geopos);
            case CHAT_TYPE_DELETED:
                return context.getString(R.string.message_deleted);
            default:
                // Plain text, and any type not listed, shows the text itself.
                return text;
        }
    }

    public static String getAutoloadString(Context context, int flags, boolean mobile) {
        // Wi-Fi flags are the mobile ones shifted left by 4; e.g. MOB_PHOTO_LOAD << 4 is the Wi-Fi
        // photo flag.
        int shift = mobile ? 0 : 4;
        ArrayList<String> names = new ArrayList<>();
        if (checkPrefFlag(flags, MOB_PHOTO_LOAD << shift)) names.add(context.getString(R.string.pictures));
        if (checkPrefFlag(flags, MOB_VIDEO_LOAD << shift)) names.add(context.getString(R.string.video));
        if (checkPrefFlag(flags, MOB_FILES_LOAD << shift)) names.add(context.getString(R.string.other_files_caption));
        // Names are listed in the order pictures, video, other files; with no flag set, the
        // autoload_none text is shown.
        return names.isEmpty() ? context.getString(R.string.autoload_none) : TextUtils.join(", ", names);
    }

    /**
     * True for a received file still waiting (status 1 or 7) whose type the autoload flags allow
     * on the current network, within the size limit when that flag is on.
     */
    public static boolean shouldAutoloadMessage(ChatItem item, Context context) {
        if (item.getMessageStatus() != 1 && item.getMessageStatus() != 7) return false;
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network, or one that is not connected, nothing is loaded automatically.
        if (info == null || !info.isConnected()) return false;
        // Every network type other than Wi-Fi uses the mobile flags and limit.
        boolean wifi = info.getType() == ConnectivityManager.TYPE_WIFI;
        int shift = wifi ? 4 : 0;
        Preferences preferences = PreferencesKt.getPreferences(context);
        int flags = preferences.getAutoloadFlag();
        // Any type other than picture or video, audio included, is governed by the files flag.
        int typeFlag = item.getMessageType() == CHAT_TYPE_PIC ? MOB_PHOTO_LOAD
                : item.getMessageType() == CHAT_TYPE_VIDEO ? MOB_VIDEO_LOAD : MOB_FILES_LOAD;
        if (!checkPrefFlag(flags, typeFlag << shift)) return false;
        // The limits are in megabytes, e.g. 10 gives 10485760 bytes; the 1024L factors keep the
        // product in long arithmetic.
        long limit = (wifi ? preferences.getWifiAutoloadLimit() : preferences.getMobAutoloadLimit()) * 1024L * 1024L;
        // The size check applies only when that network's limit flag is on; a size equal to the
        // limit still loads.
        return !checkPrefFlag(flags, MOB_LIMIT_LOAD << shift) || item.getMessageSize() <= limit;
    }

    // ---- files ----

    /**
     * The app folder on external storage, hidden from the media scanner; ends with a separator.
     */
    public static String getFilePath() {
        File dir = new File(Environment.getExternalStorageDirectory(), APP_DIR);
        File noMedia = new File(dir, ".nomedia");
        // An existing .nomedia file means the folder is already set up, so mkdirs and
        // createNewFile run only the first time.
        if (!noMedia.exists()) {
            dir.mkdirs();
            try {
                noMedia.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // The trailing separator lets callers append file names directly.
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * Folder of the files received from user; ends with a separator.
     */
    public static String getFilePath(String user) {
        // The folder is named after the login without its domain. mkdirs runs on each call and
        // does nothing when the folder exists.
        File dir = new File(getFilePath() + detachDomain(user));
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * Public pictures folder of the app (camera shots, saved pictures); ends with a separator.
     */
    public static String getPicturePath() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), APP_DIR);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * A message text starting with '/' is a full path (own files); otherwise it is a file name in
     * the sender's folder.
     */
    public static String getFileNameForChat(ChatItem chatItem, ContactManager contactManager) {
        String text = chatItem.getMessageText();
        // For sender login user1 and text photo.jpg, the path is the app folder plus
        // user1/photo.jpg, whether or not the login carries the domain.
        return text.startsWith("/") ? text : getFilePath(contactManager.getUser(chatItem.getContactFromId())) + text;
    }

    public static String getFileName(Context context, ChatItem chatItem) {
        return getFileNameForChat(chatItem, ContactManagerKt.getContactManager(context));
    }

    public static String getFileName(String messageText) {
        // Returns the last path element; a bare name comes back unchanged.
        return new File(messageText).getName();
    }

    public static String getShortFileName(String fileName, int max) {
        // For example, "holiday_video.mp4" with max 10: the dot is at 13, the length is 17, and 17
        // - 13 = 4 < 10, so ".mp4" is kept and the result is "holida" + ".mp4" = "holida.mp4".
        if (fileName.length() <= max) return fileName;
        int dot = fileName.lastIndexOf('.');
        // With dot > 0, a name that starts with a dot keeps no extension; an extension is also
        // dropped when it is not shorter than max.
        String ext = dot > 0 && fileName.length() - dot < max ? fileName.substring(dot) : "";
        return fileName.substring(0, max - ext.length()) + ext;
    }

    public static int getFileType(File file) {
        // The MIME type is guessed from the file; an unknown type counts as a plain file.
        String mime = FileUtils.getMimeType(file);
        if (mime == null) return CHAT_TYPE_FILE;
        if (mime.startsWith("image/")) return CHAT_TYPE_PIC;
        if (mime.startsWith("audio/")) return CHAT_TYPE_AUDIO;
        if (mime.startsWith("video/")) return CHAT_TYPE_VIDEO;
        return CHAT_TYPE_FILE;
    }

    public static boolean isThumb(File file) {
        // THUMB is the suffix that createThumb and delFile append to thumbnail names.
        return file.getName().endsWith(THUMB);
    }

    public static String getPath(Context context, Uri uri) {
        return new ContextDataRepo(context).uriToFile(uri);
    }

    public static void copy(File from, File to) {
        // Both streams are closed even on error. An error may leave a partial target file and is
        // only logged.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static void scanMedia(Context context, String path) {
        IntentUtils.INSTANCE.scanMedia(context, path);
    }

    public static void scanMedia(Context context, Uri uri) {
        IntentUtils.INSTANCE.scanMedia(context, uri.getPath());
    }

    /**
     * Deletes the message row and, for file messages, its file and thumbnail.
     */
    public static void delMessageFile(Context context, ChatItem chatItem) {
        // The row is deleted first; delFile works only from the ChatItem and does not read the
        // database.
        DataHelperKt.getDataHelper(context).delMessage(chatItem.getId());
        delFile(context, chatItem);
    }

    /**
     * Only files inside the app folder are deleted: an own message may point at the user's
     * original file.
     */
    private static void delFile(Context context, ChatItem chatItem) {
        // The range test relies on the file, picture, audio and video type constants being
        // consecutive values; other message types have no file.
        if (chatItem.getMessageType() < CHAT_TYPE_FILE || chatItem.getMessageType() > CHAT_TYPE_VIDEO) return;
        String fileName = getFileName(context, chatItem);
        // An own picture or video has its preview from createThumb in the app folder root.
        if (chatItem.getMessageText().startsWith("/")) {
            // The thumbnail name is built from the file name alone, which matches the path that
            // createThumb writes.
            new File(getFilePath() + new File(fileName).getName() + THUMB).delete();
        }
        // Received files lie under the app folder; a full path outside it is the user's own file
        // and is kept.
        if (fileName.startsWith(getFilePath())) {
            new File(fileName).delete();
            // The thumbnail next to a received file is removed too; deleting a missing file just
            // returns false.
            new File(fileName + THUMB).delete();
        }
    }

    /**
     * Deletes the chat's messages and their files in the background, then calls the listener on
     * the main thread.
     */
    public static void clearHistory(final Context context, final ContactItem contactItem, final TaskListener taskListener) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                DataHelper dataHelper = DataHelperKt.getDataHelper(context);
                int connectionUserId = ContactManagerKt.getContactManager(context).getConnectionUserId();
                // Files are removed while the rows still exist, because getMessages would return
                // nothing once clearMessages has run.
                for (ChatItem chatItem : dataHelper.getMessages(contactItem.getId(), connectionUserId)) {
                    delFile(context, chatItem);
                }
                dataHelper.clearMessages(contactItem.getId());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the main thread, so the listener may update views.
                taskListener.onTaskComplete();
            }
        }.execute();
    }

    public static void openChatFileExternal(ChatItem chatItem, Context context) {
        try {
            FileOpen.openFile(context, new File(getFileName(context, chatItem)));
        } catch (Exception ex) {
            // No app for the type, or the file cannot be shared.
            ex.printStackTrace();
            Toast.makeText(context, R.string.file_error, Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareChatItem(Context context, ChatItem chatItem) {
        IntentUtils.INSTANCE.share(context, Collections.singletonList(chatItem));
    }

    public static void cancelCallWithTag(OkHttpClient client, Object tag) {
        // Both queued and running calls are searched. tag must not be null, since tag.equals is
        // called; a call with no tag never matches.
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
    }

    // ---- bitmaps ----

    /**
     * Decodes an image file scaled to at most maxSide and turned upright by its EXIF orientation.
     */
    private static Bitmap decodeFile(String path, int maxSide) {
        // The first decode reads only the size, with no pixels, so the sample size can be picked
        // before the real decode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // The sample size grows in powers of two while the halved side still reaches maxSide. For
        // a 4000 px side and maxSide 1280: 4000 / 2 = 2000 ≥ 1280 gives 2, and 4000 / 4 = 1000 <
        // 1280 stops, so a 2000 px bitmap is decoded and scaleToMax then brings it to 1280.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // A missing file or data that is not an image gives null.
        if (bitmap == null) return null;
        int degrees = 0;
        try {
            // If the EXIF data cannot be read, the picture stays unrotated. Other orientation
            // values, mirrored ones included, also leave it unrotated.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Scaling first means the rotation works on the smaller bitmap; rotating does not change
        // the longest side.
        bitmap = scaleToMax(bitmap, maxSide);
        if (degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A 90 or 270 degree turn swaps width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static Bitmap scaleToMax(Bitmap bitmap, int maxSide) {
        // For example, 2000 × 1500 with maxSide 1280 gives scale 0.64 and 1280 × 960; a bitmap
        // already within maxSide is returned as it is and never enlarged.
        float scale = (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale >= 1) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    private static boolean saveJpeg(Bitmap bitmap, String path, int quality) {
        try (OutputStream out = new FileOutputStream(path)) {
            // compress returns false when encoding fails; an IOException from opening, writing or
            // closing also gives false.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Null when no path was picked.
     */
    public static Bitmap getBitmap(String path) {
        return path == null ? null : decodeFile(path, PICTURE_SIZE);
    }

    public static Bitmap bytesToBitmap(byte[] bytes) {
        // decodeByteArray gives null for bytes that are not an image.
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * JPEG bytes of an avatar: full keeps the shape (at most AVATAR_FULL_SIZE), small is a centred
     * square of AVATAR_SMALL_SIZE. Null for no bitmap.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, boolean full) {
        if (bitmap == null) return null;
        // The full version keeps the aspect ratio; extractThumbnail scales and crops the centre to
        // a square.
        Bitmap scaled = full ? scaleToMax(bitmap, AVATAR_FULL_SIZE)
                : ThumbnailUtils.extractThumbnail(bitmap, AVATAR_SMALL_SIZE, AVATAR_SMALL_SIZE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public static byte[] compressToAvatarSmall(Bitmap bitmap) {
        return bitmapToBytes(bitmap, false);
    }

    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        return bitmap == null ? null : BitmapUtilsKt.toCircle(bitmap);
    }

    /**
     * Downscales a picture into outFileName as JPEG; a file that does not decode is copied as is.
     */
    public static void compressPicture(String inFileName, String outFileName) {
        Bitmap bitmap = decodeFile(inFileName, PICTURE_SIZE);
        // A failed save also falls back to copying, so outFileName gets the original bytes
        // whenever decoding or encoding fails.
        if (bitmap == null || !saveJpeg(bitmap, outFileName, 80)) {
            copy(new File(inFileName), new File(outFileName));
        }
    }

    /**
     * Writes the preview of a picture or video to getFilePath() + name + THUMB and returns the
     * aspect ratio "width:height", or null when no preview could be made.
     */
    public static String createThumb(String fileName, int messageType) {
        // Videos use the system's mini thumbnail; pictures are decoded to THUMB_SIZE with their
        // EXIF rotation applied.
        Bitmap thumb = messageType == CHAT_TYPE_VIDEO
                ? ThumbnailUtils.createVideoThumbnail(fileName, MediaStore.Images.Thumbnails.MINI_KIND)
                : decodeFile(fileName, THUMB_SIZE);
        if (thumb == null) return null;
        // The thumbnail is always written to the app folder root, whatever the sender's folder;
        // delFile looks there for own files.
        saveJpeg(thumb, getFilePath() + new File(fileName).getName() + THUMB, 70);
        // A video's ratio comes from its thumbnail's pixels, and a picture's from BitmapUtils
        // reading the original file.
        return messageType == CHAT_TYPE_VIDEO ? thumb.getWidth() + ":" + thumb.getHeight()
                : BitmapUtils.INSTANCE.getAspectRatio(fileName);
    }

    /**
     * Stable colour for a name, e.g. for group members and placeholder avatars.
     */
    public static int getColor(String name) {
        // The modulo comes before abs because hashCode may be negative and
        // Math.abs(Integer.MIN_VALUE) stays negative. For example, a hash of -17 gives -17 % 15 =
        // -2, so index 2.
        return NAME_COLORS[Math.abs(name.hashCode() % NAME_COLORS.length)];
    }

    public static Bitmap getColorBitmap(String name) {
        Bitmap bitmap = Bitmap.createBitmap(AVATAR_SMALL_SIZE, AVATAR_SMALL_SIZE, Bitmap.Config.ARGB_8888);
        // The bitmap has the same colour that getColor gives the name, so the placeholder matches
        // other uses of that colour.
        bitmap.eraseColor(getColor(name));
        return bitmap;
    }

    /**
     * Debug helper: writes 100 numbered coloured pictures to the pictures folder.
     */
    public static void generate100images(final Context context) {
        new Thread(() -> {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setTextSize(120);
            paint.setAntiAlias(true);
            // Each picture is a 480 px square; only pictures that saved are passed to the media
            // scanner.
            for (int i = 1; i <= 100; i++) {
                Bitmap bitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(getColor(String.valueOf(i)));
                new Canvas(bitmap).drawText(String.valueOf(i), 60, 280, paint);
                String path = getPicturePath() + "test_" + i + ".jpg";
                if (saveJpeg(bitmap, path, 80)) scanMedia(context, path);
            }
        }).start();
    }

    // ---- avatars ----

    /**
     * Upper-case first letter of the name over a colour of the name; returns that colour bitmap.
     */
    private static Bitmap setLetter(TextView letter, String name) {
        // A null name is treated as empty: the letter is blank and the colour comes from the empty
        // string's hash.
        if (name == null) name = "";
        letter.setVisibility(View.VISIBLE);
        letter.setText(name.isEmpty() ? "" : name.substring(0, 1).toUpperCase());
        return getColorBitmap(name);
    }

    private static void showBitmap(TextView letter, ImageView avatar, ContactItem contactItem, Bitmap bitmap) {
        // A null bitmap shows the letter placeholder; a real bitmap hides the letter.
        if (bitmap == null) {
            avatar.setImageBitmap(setLetter(letter, contactItem.getName()));
        } else {
            letter.setVisibility(View.GONE);
            avatar.setImageBitmap(bitmap);
        }
    }

    /**
     * Shows what needs no loading: the stock pictures, a cached bitmap or the letter placeholder.
     * False when the contact's bitmap must be read from the database.
     */
    private static boolean showAvatarNow(TextView letter, ImageView avatar, ContactItem contactItem, LruCache<Integer, Bitmap> cache) {
        switch (contactItem.getAvatarType()) {
            case AVATAR_W:
                letter.setVisibility(View.GONE);
                avatar.setImageResource(R.drawable.ava1);
                return true;
            case AVATAR_M:
                letter.setVisibility(View.GONE);
                avatar.setImageResource(R.drawable.ava2);
                return true;
            case AVATAR:
            case AVATAR_LOCAL:
                // The cache is keyed by contact id; a miss returns false so that the caller loads
                // the bitmap.
                Bitmap bitmap = cache.get(contactItem.getId());
                if (bitmap == null) return false;
                showBitmap(letter, avatar, contactItem, bitmap);
                return true;
            default:
                // Any other avatar type shows the letter placeholder.
                showBitmap(letter, avatar, contactItem, null);
                return true;
        }
    }

    /**
     * A bitmap not yet cached is read in the background (ContactManager caches it), with the
     * letter placeholder shown meanwhile.
     */
    public static void loadAvatar(final TextView letter, final ImageView avatar, final ContactItem contactItem, LruCache<Integer, Bitmap> cache) {
        // The method returns without loading when showAvatarNow has drawn the avatar, or when
        // cancelPotentialWork returns false.
        if (showAvatarNow(letter, avatar, contactItem, cache) || !AsyncImageLoader.cancelPotentialWork(contactItem, avatar)) return;
        final ContactManager contactManager = ContactManagerKt.getContactManager(avatar.getContext());
        AsyncImageLoader loader = new AsyncImageLoader(avatar) {
            @Override
            protected Object doInBackground(Object... params) {
                super.doInBackground(params);
                return contactManager.getUserBitmap(contactItem.getUser());
            }

            @Override
            protected void onPostExecute(Object bitmap) {
                // The letter is hidden only when this loader still owns the view, since a recycled
                // view may by now show another contact.
                if (bitmap != null && !isCancelled() && getImageLoader(avatar) == this) letter.setVisibility(View.GONE);
                super.onPostExecute(bitmap);
            }
        };
        // The drawable shows the colour bitmap under the letter until the loader finishes, and it
        // holds the loader so that later calls on this view can find it.
        avatar.setImageDrawable(new AsyncImageLoader.AsyncDrawable(avatar.getResources(), setLetter(letter, contactItem.getName()), loader));
        loader.execute(contactItem);
    }

    public static void loadAvatarSync(TextView letter, ImageView avatar, ContactItem contactItem, LruCache<Integer, Bitmap> cache) {
        if (showAvatarNow(letter, avatar, contactItem, cache)) return;
        // Unlike loadAvatar, the database read runs on the calling thread.
        showBitmap(letter, avatar, contactItem, ContactManagerKt.getContactManager(avatar.getContext()).getUserBitmap(contactItem.getUser()));
    }

    // ---- UI ----

    public static int convertDpToPixels(float dp, Context context) {
        // For example, 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getNavBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        // Returns 0 when the system has no such dimension.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static void setRootPadding(Activity activity, int left, int top, int right, int bottom) {
        activity.findViewById(android.R.id.content).setPadding(left, top, right, bottom);
    }

    /**
     * x and y are raw screen coordinates.
     */
    public static boolean isPointInsideView(float x, float y, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The edges count as inside.
        return x >= location[0] && x <= location[0] + view.getWidth()
                && y >= location[1] && y <= location[1] + view.getHeight();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // The decor view is used when nothing has focus, so a window token is still available.
        hideKeyboard(view != null ? view : activity.getWindow().getDecorView());
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showMessageDialog(String message, Context context, DialogInterface.OnClickListener ok) {
        showMessageDialog(message, context, ok, null);
    }

    public static void showMessageDialog(String message, Context context, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        // A null listener on either button just closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, ok)
                .setNegativeButton(android.R.string.no, cancel)
                .show();
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void vibrate(Context context) {
        VibrateUtils.vibrate(context);
    }

    private static int themeStyle(int theme, boolean dialog) {
        // Any theme other than THEME_BLUE gets the gold style.
        if (theme == THEME_BLUE) return dialog ? R.style.VTalkTheme_Blue_Dialog : R.style.VTalkTheme_Blue;
        return dialog ? R.style.VTalkTheme_Dialog : R.style.VTalkTheme;
    }

    /**
     * THEME_GOLD gives VTalkTheme, THEME_BLUE VTalkTheme.Blue; an activity with a floating (dialog)
     * manifest theme gets the dialog variant.
     */
    public static void setAppTheme(Activity activity, int theme) {
        // windowIsFloating is read from the theme in effect before setTheme, i.e. the manifest
        // theme. setTheme must run before the activity's content view is set.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsFloating});
        boolean dialog = a.getBoolean(0, false);
        a.recycle();
        activity.setTheme(themeStyle(theme, dialog));
    }

    /**
     * The colour resource id the theme attribute refers to (the pull-to-refresh colours take ids).
     */
    public static int getThemedColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // The result is a resource id, not a colour; it is 0 when the attribute is not a
        // reference.
        return value.resourceId;
    }

    /**
     * The colour resource resolved against the given app theme.
     */
    public static int getThemedColor(Context context, int theme, int colorRes) {
        Resources.Theme resTheme = context.getResources().newTheme();
        // A fresh theme is used, so the result does not depend on the context's current theme.
        resTheme.applyStyle(themeStyle(theme, false), true);
        return ResourcesCompat.getColor(context.getResources(), colorRes, resTheme);
    }

    /**
     * Sets the app's locale; an empty language (not chosen yet) keeps the device locale.
     */
    public static void applyLang(Context context, String lang) {
        if (lang == null || lang.isEmpty()) return;
        Locale locale = new Locale(lang);
        // Both the given context's and the application's resources are updated, so strings read
        // through either use the same language.
        Locale.setDefault(locale);
        for (Resources res : new Resources[]{context.getResources(), context.getApplicationContext().getResources()}) {
            Configuration config = res.getConfiguration();
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    /**
     * Draws the stored wallpaper: 1 drawable name, 2 colour, 3 picture file, 5 asset path. Other
     * types (nothing stored) leave the view as it is.
     */
    public static void setChatBackground(ImageView imageView, BackgroundItem item) {
        Context context = imageView.getContext();
        switch (item.getType()) {
            case 1:
                imageView.setImageDrawable(null);
                // getIdentifier looks the drawable up by name and gives 0 when it is missing.
                imageView.setBackgroundResource(context.getResources().getIdentifier(item.getData(), "drawable", context.getPackageName()));
                break;
            case 2:
                imageView.setImageDrawable(null);
                // parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
                // IllegalArgumentException for anything else.
                imageView.setBackgroundColor(Color.parseColor(item.getData()));
                break;
            case 3:
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(context).load(new File(item.getData())).centerCrop().into(imageView);
                break;
            case 5:
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(context).load(Uri.parse("file:///android_asset/" + item.getData())).centerCrop().into(imageView);
                break;
        }
    }

    // ---- permissions, receivers, notifications, service ----

    public static boolean checkPermissions(Context context, String[] permissions) {
        return getNeededPermissions(context, permissions).length == 0;
    }

    public static String[] getNeededPermissions(Context context, String[] permissions) {
        ArrayList<String> needed = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                needed.add(permission);
            }
        }
        // All granted gives an empty array; otherwise the missing permissions keep their input
        // order.
        return needed.toArray(new String[0]);
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, String action) {
        SimpleUtilsKt.registerCustomReceiver(context, receiver, action);
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        SimpleUtilsKt.unregisterCustomReceiver(context, receiver);
    }

    /**
     * Message notifications use the contact id as notification id.
     */
    public static void cancelNotification(Context context, int userId) {
        NotificationManagerCompat.from(context).cancel(userId);
    }

    /**
     * Removes file-transfer notifications left over when no transfer is running.
     */
    public static void disableInactiveForeground(Context context) {
        FileTransferService service = FileTransferService.getInstance();
        // A missing service instance counts as no transfer running.
        if (service == null || !service.isTransferInProgress()) {
            NotificationManagerCompat.from(context).cancel(FOREGROUND_SEND_ID);
            NotificationManagerCompat.from(context).cancel(FOREGROUND_RECEIVE_ID);
        }
    }

    /**
     * Launcher badge through the BADGE_COUNT_UPDATE broadcast that badge-capable launchers read.
     */
    public static void setBadge(Context context, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", MainActivity.class.getName());
        context.sendBroadcast(intent);
    }

    /**
     * Starts XMPPService every serviceTime seconds (a start without task logs in again), so the
     * connection comes back after the process was killed.
     */
    public static void addAlarmTask(Context context, int serviceTime) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each call, so a
        // new call replaces the earlier alarm rather than adding one.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, XMPPService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // For example, 300 seconds gives 300000 ms; the long literal keeps large values from
        // overflowing int.
        long interval = serviceTime * 1000L;
        // The elapsed-realtime clock counts from boot and wakes the device. The first start comes
        // one interval from now, and the system may shift the inexact times.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pendingIntent);
    }

    // ---- intents ----

    /**
     * Shows the main screen, where the items queued in ActionSendRepo get their recipient.
     */
    public static void resend(Context context) {
        context.startActivity(MainActivity.Companion.getLaunchIntent(context));
    }

    public static void addContactToPhonebook(Activity activity, String name, String phone) {
        IntentUtils.INSTANCE.addContactToPhonebook(activity, name, phone);
    }

    public static void call(Context context, String phone) {
        // ACTION_DIAL opens the dialer with the number filled in and places no call, so no call
        // permission is needed.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    public static void sendSms(Context context, String phone) {
        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone)));
    }

    public static void startEmail(Context context, String to, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(intent);
    }

    private static String getInviteText(Context context) {
        // The store link is built from the package name, so each flavour links to its own listing.
        return context.getString(R.string.invite_message) + " https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    public static Intent getSmsIntentWithText(Context context, String phone) {
        // The sms_body extra fills in the invite text for the chosen number.
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone)).putExtra("sms_body", getInviteText(context));
    }

    public static void invite(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getInviteText(context));
        // The chooser is shown each time, even when the user has a default app for sharing text.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_text)));
    }
}
