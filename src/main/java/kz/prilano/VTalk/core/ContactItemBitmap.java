/*
 * Extends a contact built with the short ContactItem constructor by storing avatar image bytes
 * exactly as given and returning them from getBitmap.
 */
package kz.prilano.VTalk.core;

public class ContactItemBitmap extends ContactItem{

    private byte[] bitmap;

    public ContactItemBitmap(String user, String name, String phoneNumber, int avatarType, byte[] bitmap) {
        super(user, name, phoneNumber, avatarType);
        this.bitmap = bitmap;
    }


    public byte[] getBitmap() {
        return bitmap;
    }
}
