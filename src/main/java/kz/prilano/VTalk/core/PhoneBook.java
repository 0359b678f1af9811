/*
 * Reads phone contacts from the Android contacts provider. A single shared instance, bound to the
 * application context, caches a sorted list of AddressBookItem built by getNameEmailDetailsFast.
 * That method turns each phone row into an entry with a normalized number and an optional PNG
 * thumbnail, and drops repeated numbers. Static helpers look up a contact's photo by display name,
 * and getContactsByUri lists name and number pairs from a given URI; photo decoding goes through
 * loadContactPhotoThumbnail.
 */
package kz.prilano.VTalk.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kz.prilano.VTalk.utils.Utils;

public class PhoneBook {

    public static final String TAG = "PhoneBook";

    private Context context;
    private ArrayList<AddressBookItem> items;

    private static PhoneBook phoneBook;

    /**
     * Creates the single instance on first use; storing the application context means the instance
     * does not hold on to an Activity.
     */
    public static PhoneBook getInstance(Context context) {
        if (phoneBook == null) {
            phoneBook = new PhoneBook(context.getApplicationContext());
        }
        return phoneBook;
    }

    private PhoneBook(Context context) {
        this.context = context;
    }

    /**
     * Replaces the cache with a fresh query result; the sort uses AddressBookItem's natural
     * ordering.
     */
    private void loadItems() {

        items = getNameEmailDetailsFast(context.getApplicationContext());

        Collections.sort(items);
    }

    /**
     * Passing false always re-queries; passing true queries only if nothing has been loaded yet.
     * Callers receive the cached list itself, and a later load assigns a new list rather than
     * changing the one they hold.
     */
    public ArrayList<AddressBookItem> getItems(boolean fromCache) {
        if (!fromCache || items == null) {
            loadItems();
        }
        return items;
    }

    /**
     * Returns null when the provider gives no cursor, and an empty list when it has no rows.
     * Column 0 is the display name and column 1 the number, matching the projection order.
     */
    @Nullable
    public List<ChatContactItem> getContactsByUri(Uri uri) {
        List<ChatContactItem> ret = new ArrayList<>();
        final String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
        };

        Cursor cur = context.getContentResolver().query(uri, projection, null, null, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                String name = cur.getString(0);
                String number = cur.getString(1);
                ret.add(new ChatContactItem(name, number));
            }
            cur.close();
            return ret;
        }

        return null;
    }

    /**
     * Scans every phone-number row of the Data table. Any exception, such as a missing cursor, is
     * printed and the entries gathered so far are returned, so the result may be empty but is
     * never null.
     */
    private static ArrayList<AddressBookItem> getNameEmailDetailsFast(Context cont) {
        ArrayList<AddressBookItem> items = new ArrayList<AddressBookItem>();
        Cursor cur;
        try {
            // Get Contact list from Phone
            ContentResolver cr = cont.getContentResolver();
            String[] PROJECTION;
            // Older API levels lack PHOTO_THUMBNAIL_URI, so the projection has 4 columns there and
            // 5 otherwise; the column count check below depends on this.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                PROJECTION = new String[]{ContactsContract.Data._ID,
                        Phone.NUMBER,
                        Phone.NORMALIZED_NUMBER,
                        Phone.DISPLAY_NAME};
            } else {
                PROJECTION = new String[]{ContactsContract.Data._ID,
                        Phone.NUMBER,
                        Phone.NORMALIZED_NUMBER,
                        Phone.DISPLAY_NAME,
                        Phone.PHOTO_THUMBNAIL_URI};
            }
            String order = "";
            // Restricts rows to the phone MIME type, so email and other data rows are skipped.
            String filter = ContactsContract.Data.MIMETYPE + "=\"" + Phone.CONTENT_ITEM_TYPE + "\"";
            cur = cr.query(ContactsContract.Data.CONTENT_URI, PROJECTION, filter, null,
                    order);

            if (cur.moveToFirst()) {
                do {
                    String data = cur.getString(1);
                    String type = cur.getString(2);
                    String name = cur.getString(3);
                    byte[] thumbnailImageBytes = null;

                    // Thumbnail column is only present on newer API levels
                    if (cur.getColumnCount() == 5) {
                        String photoUri = cur.getString(4);
                        if (photoUri != null) {
                            Bitmap photoBitmap = loadContactPhotoThumbnail(photoUri, cont);
                            if (photoBitmap != null) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                // The decoded photo is stored as PNG bytes, where the quality
                                // value is ignored; a row without a photo keeps null.
                                photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                thumbnailImageBytes = stream.toByteArray();
                            }
                        }
                    }

                    // Example: if parsing yields country code 7 and national number 7011234567,
                    // normTel becomes "+77011234567". If parsing fails, the formatTel result is
                    // kept and the failure is only logged.
                    String normTel = Utils.formatTel(data);
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    try {
                        Phonenumber.PhoneNumber swissNumberProto = phoneUtil.parse(normTel, null);
                        String countryCode = Integer.toString(swissNumberProto.getCountryCode());
                        String ph1 = Long.toString(swissNumberProto.getNationalNumber());
                        normTel = "+" + countryCode + ph1;
                    } catch (NumberParseException e) {
                        Log.e(TAG, normTel + " NumberParseException was thrown: " + e.toString());
                    }

                    // Skip numbers that are already in the list
                    boolean exists = false;
                    // The comparison uses normalized numbers, so the same phone stored under two
                    // contacts or in two formats keeps only the first row seen.
                    for (int i = 0, n = items.size(); i < n; i++) {
                        if (normTel.equals(items.get(i).getNormalizedNumber())) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        items.add(new AddressBookItem(data, normTel, name, thumbnailImageBytes));
                    }

                } while (cur.moveToNext());
            }

            cur.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return items;
    }

    /**
     * Returns the first photo that decodes among rows whose display name equals addressBookName
     * exactly. It returns null when none does, on any exception, and on older API levels, whose
     * 4-column projection never reaches the photo check.
     */
    public static Bitmap getPhoneBookUserNameBitmap(Context cont, String addressBookName) {
        ArrayList<AddressBookItem> items = new ArrayList<AddressBookItem>();
        Cursor cur;
        try {
            // Get Contact list from Phone
            ContentResolver cr = cont.getContentResolver();
            String[] PROJECTION;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                PROJECTION = new String[]{ContactsContract.Data._ID,
                        Phone.NUMBER,
                        Phone.NORMALIZED_NUMBER,
                        Phone.DISPLAY_NAME};
            } else {
                PROJECTION = new String[]{ContactsContract.Data._ID,
                        Phone.NUMBER,
                        Phone.NORMALIZED_NUMBER,
                        Phone.DISPLAY_NAME,
                        Phone.PHOTO_THUMBNAIL_URI,
                        Phone.PHOTO_URI};
            }
            String order = "";
            // The name is passed as a selection argument, so quotes in it are not parsed as SQL.
            String filter = ContactsContract.Data.MIMETYPE + "=\"" + Phone.CONTENT_ITEM_TYPE + "\" AND " + ContactsContract.Data.DISPLAY_NAME + "=?";
            cur = cr.query(ContactsContract.Data.CONTENT_URI, PROJECTION, filter, new String[]{addressBookName},
                    order);

            if (cur.moveToFirst()) {
                do {
                    String data = cur.getString(1);
                    String type = cur.getString(2);
                    String name = cur.getString(3);
                    byte[] thumbnailImageBytes = null;

                    // Get full-size photo
                    String photoUri = null;
                    if (cur.getColumnCount() == 6) {
                        photoUri = cur.getString(5);
                        if (photoUri != null) {
                            Bitmap photoNamebitmap = loadContactPhotoThumbnail(photoUri, cont);
                            if (photoNamebitmap != null) {
                                // Closed here because returning early skips the close after the
                                // loop.
                                cur.close();
                                return photoNamebitmap;
                            }
                        }
                    }

                    String normTel = Utils.formatTel(data);
                    items.add(new AddressBookItem(data, normTel, name, thumbnailImageBytes));

                } while (cur.moveToNext());
            }

            cur.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Decodes an image from a contact photo reference. On API 11 and up the reference is parsed as
     * a full URI; below that it is treated as an id, appended under the contacts URI with a
     * "photo" path. Returns null if the file is not found or the image cannot be decoded.
     */
    private static Bitmap loadContactPhotoThumbnail(String photoData, Context cont) {
        // Creates an asset file descriptor for the thumbnail file.
        AssetFileDescriptor afd = null;
        Bitmap photoBitmap = null;

        try {
            // Creates a holder for the URI.
            Uri thumbUri = null;

            if (Build.VERSION.SDK_INT >= 11)
                thumbUri = Uri.parse(photoData);
            else
                thumbUri = Uri.withAppendedPath(Uri.withAppendedPath(Contacts.CONTENT_URI, photoData), "photo");

            afd = cont.getContentResolver().openAssetFileDescriptor(thumbUri, "r");

            FileDescriptor fileDescriptor = afd.getFileDescriptor();

            if (fileDescriptor != null) {
                photoBitmap = BitmapFactory.decodeFileDescriptor(
                        fileDescriptor, null, null);
            }

        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } finally {
            // The descriptor is closed whether or not decoding succeeded; a failure while closing
            // is ignored.
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                }
            }
        }

        return photoBitmap;
    }
}
