/*
 * A contact shared in chat as text. toString writes "Contact", the name and the phone on three
 * lines, and the String constructor parses that form back.
 */
package kz.prilano.VTalk.core;

import kz.prilano.VTalk.Constants;

public class ChatContactItem implements Constants {

    String name, phone;

    public ChatContactItem(String contact) {
        String[] name_phone = contact.split("\n");

        // For example, three lines "Contact", "X", "123" give name X and phone 123. Any other line
        // count, such as a name containing a newline, leaves both null.
        if (name_phone.length == 3) {
            this.name = name_phone[1];
            this.phone = name_phone[2];
        }
    }

    public ChatContactItem(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    @Override
    public String toString() {
        // формируем сообщение
        StringBuilder sb = new StringBuilder();
        sb.append("Contact");
        sb.append("\n");
        sb.append(name);
        sb.append("\n");
        sb.append(phone);
        return sb.toString();
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }


}
