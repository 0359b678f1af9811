/*
 * Holds one contact entry for lists: its id and user, display name, last chat, unread count, phone
 * number and several flags. There are three constructors: one takes every field, one takes only
 * user, name, phone number and avatar type, and one copies another item. copyValues updates an
 * existing item in place but keeps its id and user. Items sort by name through compareTo, and
 * filtering matches on the name through getFilterData. The only derived value is lastMessageDate,
 * which the full constructor computes from lastChat's message date when lastChat is non-null.
 */
package kz.prilano.VTalk.core;

import kz.prilano.VTalk.utils.Utils;

public class ContactItem implements Comparable, RecyclerViewAdapter.FilterData {
    private int id;
    private String user;
    private String name;
    private int mode;
    private int openConversation;
    private String status;
    private ChatItem lastChat;
    private String openKey;
    private int useCrypt;
    private int newMessagesCount;
    private boolean lock;
    private boolean selected;
    private int userType;
    private boolean isAdmin;
    private int visibility;
    private String phoneNumber;
    private boolean silent;
    public boolean isEmpty;
    private int avatarType;
    /**
     * Formatted text from Utils.getLastMessageDate. setLastChat does not recompute it, so
     * replacing the chat alone leaves the old date text in place.
     */
    private String lastMessageDate;

    public ContactItem(int id, String user, String name, int mode, int openConversation, ChatItem lastChat, String openKey,
                       int useCrypt, String status, int newMessagesCount, boolean lock, int userType, int visibility,
                       String phoneNumber, boolean silent, int avatarType) {
        this.id = id;
        this.user = user;
        this.name = name;
        this.mode = mode;
        this.openConversation = openConversation;
        this.status = status;
        this.lastChat = lastChat;
        this.openKey = openKey;
        this.useCrypt = useCrypt;
        this.newMessagesCount = newMessagesCount;
        this.lock = lock;
        this.userType = userType;
        this.visibility = visibility;
        this.phoneNumber = phoneNumber;
        this.silent = silent;
        this.avatarType = avatarType;

        // Without a last chat the date text stays null, so code that shows it must handle null.
        if (lastChat != null)
            lastMessageDate = Utils.getLastMessageDate(lastChat.getMessageDate());
    }

    /**
     * Every other field keeps its default: id, mode, counts and flags are 0 or false, and status,
     * lastChat, openKey and lastMessageDate are null.
     */
    public ContactItem(String user, String name, String phoneNumber, int avatarType) {
        this.user = user;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.avatarType = avatarType;
    }


    /**
     * A null source produces an item with every field at its default. Values come through getters,
     * so a null phone number arrives here as an empty string, and lastChat refers to the same
     * object as in the source. isAdmin and isEmpty are not copied.
     */
    public ContactItem(ContactItem item) {
        if (item != null) {
            id = item.getId();
            user = item.getUser();
            name = item.getName();
            mode = item.getMode();
            openConversation = item.getOpenConversation();
            status = item.getStatus();
            lastChat = item.getLastChat();
            openKey = item.getOpenKey();
            useCrypt = item.getUseCrypt();
            newMessagesCount = item.getNewMessagesCount();
            lock = item.isLock();
            selected = item.isSelected();
            userType = item.getUserType();
            visibility = item.getVisibility();
            phoneNumber = item.getPhoneNumber();
            silent = item.isSilent();
            avatarType = item.getAvatarType();
            lastMessageDate = item.getLastMessageDate();
        }
    }

    /**
     * Leaves dist's id, user and isAdmin unchanged, so an existing entry keeps its identity while
     * its content is replaced. lastMessageDate is copied as text, not recomputed. Nothing happens
     * if either argument is null. A null phone number in source becomes an empty string in dist.
     */
    public static void copyValues(ContactItem source, ContactItem dist){
        if(source != null && dist != null){
            dist.setName(source.getName());
            dist.setMode(source.getMode());
            dist.setOpenConversation(source.getOpenConversation());
            dist.setStatus(source.getStatus());
            dist.setLastChat(source.getLastChat());
            dist.setOpenKey(source.getOpenKey());
            dist.setUseCrypt(source.getUseCrypt());
            dist.setNewMessagesCount(source.getNewMessagesCount());
            dist.setLock(source.isLock());
            dist.setSelected(source.isSelected());
            dist.setUserType(source.getUserType());
            dist.setVisibility(source.getVisibility());
            dist.setPhoneNumber(source.getPhoneNumber());
            dist.setSilent(source.isSilent());
            dist.setAvatarType(source.getAvatarType());
            dist.setLastMessageDate(source.getLastMessageDate());
        }
    }

    public int getId() {
        return id;
    }

    public String getUser() {
        return user;
    }

    public String getName() {
        return name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getOpenConversation() {
        return openConversation;
    }

    public void setOpenConversation(int openConversation) {
        this.openConversation = openConversation;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ChatItem getLastChat() {
        return lastChat;
    }

    public void setLastChat(ChatItem lastChat) {
        this.lastChat = lastChat;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getOpenKey() {
        return openKey;
    }

    public void setOpenKey(String openKey) {
        this.openKey = openKey;
    }


    public void setUseCrypt(int useCrypt) {
        this.useCrypt = useCrypt;
    }

    public int getUseCrypt() {
        return useCrypt;
    }

    public int getNewMessagesCount() {
        return newMessagesCount;
    }

    public void setNewMessagesCount(int newMessagesCount) {
        this.newMessagesCount = newMessagesCount;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    /**
     * Orders by String.compareTo on the names, which is case-sensitive: "Zed" sorts before "adam"
     * because 'Z' (90) is below 'a' (97). Both names must be non-null and the argument must be a
     * ContactItem, or this throws.
     */
    public int compareTo(Object compareChat) {
        ContactItem compareCount = (ContactItem) compareChat;
        return this.name.compareTo(compareCount.name);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        this.isAdmin = admin;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public String getPhoneNumber() {
        // Replaces a null number with an empty string and stores it, so this getter changes state
        // and never returns null.
        if (this.phoneNumber == null) this.phoneNumber = "";
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    @Override
    public String getFilterData() {
        return getName();
    }

    public int getAvatarType() {
        return avatarType;
    }

    public void setAvatarType(int avatarType) {
        this.avatarType = avatarType;
    }

    public String getLastMessageDate() {
        return lastMessageDate;
    }

    public void setLastMessageDate(String lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }
}
