package kz.prilano.VTalk.core;

import java.io.Serializable;

import kz.prilano.VTalk.utils.Utils;

public class AddressBookItem implements Serializable, Comparable<Object> {
    // номер телефона
    private final String data;
    // нормализованный номер телефона, например, после удаления всех скобок и т.п
    // или выбора телефона пользователя
    private final String normalizedNumber;
    // имя пользователя телефона
    private final String name;
    // номер телефона в формате для отображения
    private String showData;
    // аватар пользователя телефона
    private final byte[] bitmap;

    public AddressBookItem(String data, String normalizedNumber, String name, byte[] bitmap) {
        this.data = data;
        this.normalizedNumber = normalizedNumber;
        this.name = name;
        this.bitmap = bitmap;
    }

    public String getData() {
        return data;
    }

    public String getNormalizedNumber() {
        return normalizedNumber;
    }

    public String getShowData() {
        return showData;
    }

    /**
     * showData stays null until this is called, and also when normalizedNumber is null.
     */
    public void setShowData() {
        if (normalizedNumber != null) this.showData = Utils.formatTel(normalizedNumber);
    }

    public String getName() {
        return name;
    }

    public byte[] getBitmap() {
        return bitmap;
    }


    // метод сортрировки - достаточно сравнить имена пользователей
    @Override
    public int compareTo(Object another)
    {
        AddressBookItem item = (AddressBookItem) another;
        // Compares names ignoring case. Throws ClassCastException for other types and
        // NullPointerException if either name is null.
        return name.toLowerCase().compareTo(item.name.toLowerCase());
    }
}
