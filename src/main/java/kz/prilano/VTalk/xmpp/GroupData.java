/*
 * Interprets one parsed group-response extension at a time and turns it into local contact
 * updates, notifications and a display text. executeGroupExt clears the per-packet fields,
 * dispatches on the element name, possibly adds or refreshes contacts through ContactManager, and
 * posts GroupEvent both as an Android broadcast and on EventBus. The resulting text and sender id
 * stay in fields that callers read through the getters afterwards. Since one shared instance holds
 * that state, the getters reflect only the most recent executeGroupExt call.
 */
package kz.prilano.VTalk.xmpp;

import android.content.Context;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.api.Preferences;
import kz.prilano.VTalk.api.PreferencesKt;
import kz.prilano.VTalk.api.VTalkConnection;
import kz.prilano.VTalk.api.database.DataHelperKt;
import kz.prilano.VTalk.core.ContactItem;
import kz.prilano.VTalk.core.Events.GroupEvent;
import kz.prilano.VTalk.core.Events.GroupEventKt;
import kz.prilano.VTalk.core.Events.GroupModifyEvent;
import kz.prilano.VTalk.core.GroupUserItem;
import kz.prilano.VTalk.core.Log;
import kz.prilano.VTalk.core.SimpleVCard;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.ContactManagerKt;
import kz.prilano.VTalk.repo.ShareKt;
import kz.prilano.VTalk.service.XMPPService;
import kz.prilano.VTalk.utils.Utils;

public class GroupData implements Constants {

    public static final String TAG = "GroupData";
    /**
     * Shared instance created lazily by getInstance; once it exists, the connection passed to
     * later getInstance calls is ignored.
     */
    private static GroupData groupData;
    /**
     * These three fields are per-packet output, reset by eraseData at the start of every
     * executeGroupExt.
     */
    private boolean isGroupMessage;
    private int groupUserId;
    private String data;
    private Context context;
    private Preferences preferences;
    private VTalkConnection vTalkConnection;
    private ContactManager contactManager;

    public static GroupData getInstance(VTalkConnection vTalkConnection) {
        if (groupData == null)
            groupData = new GroupData(vTalkConnection);
        return groupData;
    }

    public GroupData(VTalkConnection vTalkConnection) {
        context = vTalkConnection.getContext();
        contactManager = ContactManagerKt.getContactManager(context);
        this.vTalkConnection = vTalkConnection;
        preferences = PreferencesKt.getPreferences(context);
    }

    private void eraseData() {
        isGroupMessage = false;
        // -1 marks that no sender id was resolved; only the groupChat branch sets a real id.
        groupUserId = -1;
        data = null;
    }

    /**
     * Returns 0 by default, which covers groupChat, element names with no matching case, and
     * notification paths where the sender's contact is unknown or its userType is not 3. It
     * returns 1 when the packet is handled as a reply broadcast, and 2 when the contact for user
     * has userType 3 or when delSelfFrGroup arrives with no users. For example, addUserToGroup
     * listing one user who is not this login, from a sender whose contact has userType 3, sets
     * data to the users_added text with that user's name and returns 2.
     */
    public int executeGroupExt(GroupExt groupExt, String inputData, String user) {
        int result = 0;
        eraseData();
        String elementName = groupExt.getElementName();
        // Set before the switch, so it is true after every call, even for an element name that
        // matches no case.
        isGroupMessage = true;
        // The caller's text is kept unless a branch replaces it.
        data = inputData;
        switch (elementName) {
            case "groupCreate":
                createGroupResponse(groupExt);
                result = 1;
                break;
            case "addUserToGroup":
                // A null or empty user list is treated as the reply to this client's own request
                // and only triggers a broadcast; a non-empty list is treated as a notice naming
                // the affected users.
                if (groupExt.getUsers() == null || groupExt.getUsers().size() == 0) {
                    addGroupUsersResponse();
                    result = 1;
                } else {
                    // Only the first listed user is compared with the own login to choose between
                    // the personal message and the formatted list of names.
                    if (groupExt.getUsers().get(0).getUser().equals(preferences.getConnectionLogin())) {
                        data = context.getString(R.string.you_have_been_added);
                    } else {
                        data = String.format(context.getString(R.string.users_added),
                                formatGroupUsers(groupExt.getUsers()));
                    }
                    ContactItem contactItem = contactManager.getContactItem(user);
                    if (contactItem != null && contactItem.getUserType() == 3) {
                        result = 2;
                    }
                }
                break;
            case "groupChat":
                if (!groupExt.isError()) {
                    // Resolves the sender's local contact id, creating the contact if it is
                    // unknown.
                    groupUserId = getGroupUserId(groupExt.getXmppLogin());
                } else {
                    data = context.getString(R.string.cant_talk_group);
                }
                break;
            case "groupDelete":
                deleteGroupResponse();
                result = 1;
                break;
            case "getUsersFrGroup":
                getUsersFromGroupResponse(groupExt);
                result = 1;
                break;
            case "delUserFrGroup":
                if (groupExt.getUsers() == null || groupExt.getUsers().size() == 0) {
                    delGroupUsersResponse();
                    result = 1;
                } else {
                    if (groupExt.getUsers().get(0).getUser().equals(preferences.getConnectionLogin())) {
                        data = context.getString(R.string.you_deleted);
                    } else {
                        data = String.format(context.getString(R.string.users_deleted),
                                formatGroupUsers(groupExt.getUsers()));
                    }
                    ContactItem contactItem = contactManager.getContactItem(user);
                    if (contactItem != null && contactItem.getUserType() == 3) {
                        result = 2;
                    }
                }
                break;
            case "setGroupAdmin":
                if (groupExt.getUsers() == null || groupExt.getUsers().size() == 0) {
                    setUserAdminResponse();
                    result = 1;
                    Log.w(TAG, "---groupExt.getUsers() empty");
                } else {
                    ContactItem contactItem = contactManager.getContactItem(user);
                    if (groupExt.getUsers().get(0).getUser().equals(preferences.getConnectionLogin())) {
                        data = context.getString(R.string.you_set_admin_message);
                        // The local admin flag is changed only when a contact exists for this
                        // group, but the message text is set either way.
                        if (contactItem != null) {
                            contactManager.setMeAdmin(user);
                        }
                    } else {
                        data = String.format(context.getString(R.string.user_set_admin_message),
                                formatGroupUsers(groupExt.getUsers()));
                    }
                    if (contactItem != null && contactItem.getUserType() == 3) {
                        result = 2;
                    }
                }
                break;
            case "unsetGroupAdmin":
                if (groupExt.getUsers() == null || groupExt.getUsers().size() == 0) {
                    unsetUserAdminResponse();
                    result = 1;
                    Log.w(TAG, "---groupExt.getUsers() empty");
                } else {
                    ContactItem contactItem = contactManager.getContactItem(user);
                    if (groupExt.getUsers().get(0).getUser().equals(preferences.getConnectionLogin())) {
                        data = context.getString(R.string.you_unset_admin_message);
                        if (contactItem != null) {
                            contactManager.unsetMeAdmin(user);
                        }
                    } else {
                        data = String.format(context.getString(R.string.user_unset_admin_message),
                                formatGroupUsers(groupExt.getUsers()));
                    }
                    if (contactItem != null && contactItem.getUserType() == 3) {
                        result = 2;
                    }
                }
                break;
            case "delSelfFrGroup":
                delGroupSelfResponse();
                // Both branches broadcast; a non-empty list means another member left, while an
                // empty list means this user left and yields result 2.
                if (groupExt.getUsers() != null && !groupExt.getUsers().isEmpty()) {
                    data = String.format(context.getString(R.string.user_left_group),
                            formatGroupUsers(groupExt.getUsers()));
                } else {
                    data = context.getString(R.string.you_left_group);
                    result = 2;
                }
                break;
            case "groupModify":
                data = context.getString(R.string.group_data_modified);
                // The name is read before and after modifyGroupResponse refreshes the vCard; if
                // old "Team" becomes "Team A", data switches to the rename text built from both
                // names.
                String oldGroupName = contactManager.getUserName(user);
                modifyGroupResponse(user);
                String newGroupName = contactManager.getUserName(user);
                if (!oldGroupName.equals(newGroupName)) {
                    data = String.format(context.getString(R.string.group_name_modified), oldGroupName, newGroupName);
                }
                ContactItem contactItem = contactManager.getContactItem(user);
                if (contactItem != null && contactItem.getUserType() == 3) {
                    result = 2;
                }
                break;
            case "groupGetAll":
                getAllGroupsResponse(groupExt);
                result = 1;
                break;
        }
        return result;
    }

    private void createGroupResponse(GroupExt groupExt) {
        String groupName = groupExt.getXmppLogin();
        // A null or empty login is treated as a failed creation and broadcast with result false.
        if (groupName != null && groupName.length() > 0) {
            sendGroupBroadcast(true, Utils.attachDomain(groupName));
            XMPPService.saveGroupAva(context, groupName);
        } else {
            sendGroupBroadcast(false, null);
        }
    }

    private void addGroupUsersResponse() {
        // The int overload sends a task-type number instead of a group name; each handler passes
        // its own number.
        sendGroupBroadcast(true, 27);
    }

    private void deleteGroupResponse() {
        sendGroupBroadcast(true, null);
    }

    private void getUsersFromGroupResponse(GroupExt groupExt) {
        // The full list is put in the shared holder, then every member without a local contact is
        // added.
        ShareKt.getShare().setUsers(groupExt.getUsers());
        for (GroupUserItem user : groupExt.getUsers()) {
            String groupUser = Utils.attachDomain(user.getUser());
            if (!contactManager.isContactExists(groupUser)) {
                contactManager.addContact(vTalkConnection, groupUser, false);
            }
        }
        sendGroupBroadcast(true, 29);
    }

    private void delGroupUsersResponse() {
        sendGroupBroadcast(true, 30);
    }

    private void setUserAdminResponse() {
        sendGroupBroadcast(true, 59);
    }

    private void unsetUserAdminResponse() {
        sendGroupBroadcast(true, 60);
    }

    private void delGroupSelfResponse() {
        sendGroupBroadcast(true, 31);
    }

    private void modifyGroupResponse(String from) {
        sendGroupBroadcast(true, 32);
        // The vCard is fetched first, using the cached bitmap looked up by the sender's current
        // user id.
        SimpleVCard vCard = vTalkConnection.vCardGetUser(from,
                DataHelperKt.getDataHelper(context).getContactBitmap(contactManager.getUserId(from)));
        if (!contactManager.isContactExists(from)) {
            contactManager.addContact(vTalkConnection, from, false);
        }
        if (!contactManager.isContactExists(from)) {
            contactManager.addGroupContact(vTalkConnection, from, false);
        } else {
            contactManager.setUserSimpleVCard(from, vCard);
        }
        Log.i(TAG, "modifyGroupResponse");
        // Posted after the contact data has been stored, so subscribers see the updated name and
        // picture.
        EventBus.getDefault().post(new GroupModifyEvent(from));
    }

    private void getAllGroupsResponse(GroupExt groupExt) {
        ShareKt.getShare().setUsers(groupExt.getUsers());
        for (GroupUserItem user : groupExt.getUsers()) {
            String groupUser = Utils.attachDomain(user.getUser());
            if (!contactManager.isContactExists(groupUser)) {
                // New entries are created as broadcast or group contacts depending on the item's
                // flag, and group contacts get the admin flag. Existing entries only get their
                // vCard refreshed, so their admin flag is not changed here.
                if (user.isBroadcast()) {
                    contactManager.addBroadcastContact(vTalkConnection, groupUser);
                } else {
                    contactManager.addGroupContact(vTalkConnection, groupUser, user.isAdmin());
                }
            } else {
                SimpleVCard vCard = vTalkConnection.vCardGetUser(groupUser, null);
                contactManager.setUserSimpleVCard(groupUser, vCard);
            }
        }
        sendGroupBroadcast(true, 33);
    }

    /**
     * Both overloads deliver the same GroupEvent over two channels, an Android broadcast intent
     * and EventBus. One fills the group name and the other the task type, leaving the other field
     * null.
     */
    private void sendGroupBroadcast(boolean result, String groupName) {
        context.sendBroadcast(GroupEventKt.createBroadcastIntent(result, groupName, null));
        EventBus.getDefault().post(new GroupEvent(result, groupName, null));
    }

    private void sendGroupBroadcast(boolean result, int taskType) {
        context.sendBroadcast(GroupEventKt.createBroadcastIntent(result, null, taskType));
        EventBus.getDefault().post(new GroupEvent(result, null, taskType));
    }

    /**
     * Joins display names with ", " and no trailing separator, e.g. two users become "Ann, Bob".
     * Each lookup goes through getGroupUserId, which may create a contact.
     */
    private String formatGroupUsers(ArrayList<GroupUserItem> users) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < users.size(); i++) {
            GroupUserItem user = users.get(i);
            int userId = getGroupUserId(user.getUser());
            String name = contactManager.getUserName(userId);
            sb.append(name);
            if (i != users.size() - 1)
                sb.append(", ");
        }
        return sb.toString();
    }

    /**
     * The login is domain-qualified first; the method returns the existing contact's id, or adds
     * the contact and returns the new id.
     */
    private int getGroupUserId(String xmppLogin) {
        String groupUser = Utils.attachDomain(xmppLogin);
        ContactItem tmpContact = contactManager.getContactItem(groupUser);
        int userId;
        if (tmpContact != null) {
            userId = tmpContact.getId();
        } else {
            userId = contactManager.addContact(vTalkConnection, groupUser, false).getId();
        }
        return userId;
    }

    /**
     * These getters report the outcome of the last executeGroupExt call and are overwritten by the
     * next one.
     */
    public boolean isGroupMessage() {
        return isGroupMessage;
    }

    public int getGroupUserId() {
        return groupUserId;
    }

    public String getData() {
        return data;
    }
}
