/*
 * Carries contact card data: a name, a phone number, two image byte arrays and an integer avatar
 * type. Constructors fill different subsets; any field a constructor omits stays null, except
 * avatarType, which keeps 1.
 */
package kz.prilano.VTalk.core;

public class SimpleVCard {

    private String name;
    private String phoneNumber;
    private byte[] bitmap;
    /**
     * Held separately from bitmap; only the five-argument and image-only constructors set it, and
     * the others leave it to setFullBitmap.
     */
    private byte[] fullBitmap;
    /**
     * Default for the no-argument and image-only constructors, since they never assign it.
     */
    private int avatarType = 1;

    public SimpleVCard() {
    }

    public SimpleVCard(String name, int avatarType) {
        this.name = name;
        this.avatarType = avatarType;
    }

    public SimpleVCard(String name, String phoneNumber, int avatarType) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.avatarType = avatarType;
    }

    public SimpleVCard(String name, byte[] bitmap, String phoneNumber, int avatarType) {
        this.name = name;
        this.bitmap = bitmap;
        this.phoneNumber = phoneNumber;
        this.avatarType = avatarType;
    }

    public SimpleVCard(String name, byte[] bitmap, String phoneNumber, byte[] fullBitmap, int avatarType) {
        this.name = name;
        this.bitmap = bitmap;
        this.phoneNumber = phoneNumber;
        this.fullBitmap = fullBitmap;
        this.avatarType = avatarType;
    }

    /**
     * Only fullBitmap is set; name, phone number and bitmap stay null.
     */
    public SimpleVCard(byte[] fullBitmap) {
        this.fullBitmap = fullBitmap;
    }

    public String getName() {
        return name;
    }

    public byte[] getBitmap() {
        return bitmap;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public byte[] getFullBitmap() {
        return fullBitmap;
    }

    public int getAvatarType() {
        return avatarType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBitmap(byte[] bitmap) {
        this.bitmap = bitmap;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setFullBitmap(byte[] fullBitmap) {
        this.fullBitmap = fullBitmap;
    }

    public void setAvatarType(int avatarType) {
        this.avatarType = avatarType;
    }
}
