/*
 * Builds and shows search results inside a frame whose first child is a RecyclerView, driven by
 * the text of a SearchView. Each query change runs refreshSearch, which fills the adapter from the
 * cached contact list (tmpItems) and, on chat-style tabs, from the first page of matching stored
 * messages; a load-more footer then pulls further pages through loadMore, using counter as the
 * next page number. refreshContacts resyncs tmpItems in the background and replays currentQuery,
 * so the query must be remembered before results can be rebuilt. Adapter clicks open a chat, an
 * SMS intent or a contact menu whose actions update the contact manager, the XMPP service and the
 * adapter together.
 */
package kz.prilano.VTalk.activity.main.search;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.MyApp;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.Tabs;
import kz.prilano.VTalk.activity.chatmvp.ChatActivity;
import kz.prilano.VTalk.activity.contact_info.InfoActivity;
import kz.prilano.VTalk.activity.group_info.GroupInfoActivity;
import kz.prilano.VTalk.api.database.DataHelper;
import kz.prilano.VTalk.core.AddressBookItem;
import kz.prilano.VTalk.core.ChatContactItem;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.ContactItem;
import kz.prilano.VTalk.core.DefaultAdapterClickListener;
import kz.prilano.VTalk.core.Log;
import kz.prilano.VTalk.core.PhoneBook;
import kz.prilano.VTalk.repo.ActionSendRepo;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.ContactManagerKt;
import kz.prilano.VTalk.service.XMPPService;
import kz.prilano.VTalk.utils.Utils;

public class SearchContainer extends FrameLayout implements SearchView.OnQueryTextListener, Constants {
    private static final String TAG = "SearchContainer";

    /**
     * Cached contacts that every search filters; replaced wholesale by refreshContacts, and sorted
     * and resynced in place on the contact tab.
     */
    private ArrayList<ContactItem> tmpItems = new ArrayList<>();
    private SearchAdapter searchAdapter;
    private ActionSendRepo actionSendRepo;
    private DataHelper dataHelper;
    private ContactManager contactManager;

    /**
     * Next message page for loadMore; refreshSearch loads page 0 itself and resets this to 1.
     */
    private int counter = 1;
    /**
     * Last query seen, so background refreshes and load-more requests can reuse it.
     */
    private String currentQuery = "";

    private Tabs activeTab = Tabs.conversation;

    public SearchContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            // Construction happens only outside the layout editor, so in edit mode the adapter and
            // repositories stay null.
            searchAdapter = new SearchAdapter(new DefaultAdapterClickListener<Object>(){
                @Override
                public void onClick(Object item) {

                    if (item instanceof ContactItem) {
                        String user = ((ContactItem) item).getUser();
                        if (!actionSendRepo.isEmpty())
                            actionSendRepo.setResendUser(user);
                        // A pending forward action in actionSendRepo is pointed at the chosen user
                        // before the chat opens.
                        ChatActivity.Companion.launch(getContext(), user);
                    } else if (item instanceof SearchChatItem){
                        SearchChatItem messageItem = (SearchChatItem) item;
                        int userId;
                        // The chat partner is whichever side of the message is not the logged-in
                        // user: with connection id 5, a message from 5 to 9 opens user 9, and one
                        // from 9 to 5 also opens 9.
                        if (messageItem.getContactFromId() == contactManager.getConnectionUserId()) {
                            userId = messageItem.getContactToId();
                        } else {
                            userId = messageItem.getContactFromId();
                        }
                        if (!actionSendRepo.isEmpty())
                            actionSendRepo.setResendUser(contactManager.getUser(userId));
                        // The message id is passed along with the user, unlike the plain contact
                        // case.
                        ChatActivity.Companion.launch(getContext(), contactManager.getUser(userId), messageItem.getId());
                    } else if (item instanceof SearchAdapter.SearchLoadMoreItem){
                        loadMore();
                    } else if (item instanceof AddressBookItem) {
                        // Address-book entries are not app users, so the click opens an SMS to
                        // their normalized number instead of a chat.
                        Intent intent = Utils.getSmsIntentWithText(getContext(), ((AddressBookItem)item).getNormalizedNumber());
                        getContext().startActivity(intent);
                    } else {
                        Log.w(TAG, "did not handle click");
                    }
                }

                @Override
                public void onMenuClick(int menuId, Object item) {
                    // Only app contacts carry a context menu; menu clicks on other item kinds are
                    // ignored.
                    if (item instanceof ContactItem) {
                        onMenuItemSelected(menuId, (ContactItem)item);
                    }
                }

                public void onLongClick(Object item) {
                    super.onLongClick(item);
                }
            });
            actionSendRepo = MyApp.Companion.getTKodein().instance(ActionSendRepo.class);
            contactManager = MyApp.Companion.getTKodein().instance(ContactManager.class);
            dataHelper = MyApp.Companion.getTKodein().instance(DataHelper.class);
            // The first sync starts from the empty tmpItems list.
            refreshContacts();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must place a RecyclerView as the first child, or this cast throws.
        RecyclerView recyclerView = (RecyclerView)getChildAt(0);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(searchAdapter);
    }

    public void refreshContacts() {
        // A copy of tmpItems is synced off the main thread and replaces it on the main thread,
        // where the search is rerun with the remembered query once the sync finishes.
        AsyncTask task = new AsyncTask() {
            // This copy is taken when refreshContacts is called, so the background thread never
            // touches the list the UI filters.
            private final ArrayList<ContactItem> syncedItems = new ArrayList<>(tmpItems);

            @Override
            protected Object doInBackground(Object[] params) {
                contactManager.syncConversationItemsWithGroups(syncedItems);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                tmpItems = syncedItems;
                refreshSearch(currentQuery);
            }
        };
        task.execute();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to the SearchView's default handling; results already
        // follow each keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        refreshSearch(newText);
        return false;
    }

    private void onMenuItemSelected(int itemId, ContactItem contactItem){
        int id = contactItem.getId();
        switch (itemId) {
            case R.id.mute:
                // The new state is the inverse of the current one and is written to the item, the
                // contact manager and the adapter row, then the service is told the user changed.
                boolean silent = !contactItem.isSilent();
                if (silent) {
                    Utils.sendAnalytics("SearchContainer", "Вкладка Диалоги", "Popup.Не беспокоить", "From search");
                } else {
                    Utils.sendAnalytics("SearchContainer", "Вкладка Диалоги", "Popup.Включить звук", "From search");
                }
                contactItem.setSilent(silent);
                contactManager.setSilent(id, silent);
                searchAdapter.itemUpdate(contactItem);
                XMPPService.userUpdated(getContext(), contactItem.getUser());
                break;
            case R.id.info:
                Utils.sendAnalytics("SearchContainer", "Вкладка Диалоги", "Popup.Открыть инфо", "From search");
                Intent intent = new Intent(getContext(), InfoActivity.class);
                intent.putExtra("user", contactItem.getUser());
                getContext().startActivity(intent);
                break;
            case R.id.resend:
                Utils.sendAnalytics("SearchContainer", "Вкладка Диалоги", "Popup.Переслать контакт", "From search");
                // Forwarding wraps the contact's name and phone number as a chat item, queues it
                // in actionSendRepo and starts the resend flow; the view's context must be an
                // Activity for the cast.
                ChatItem chatItem = new ChatItem(new ChatContactItem(contactItem.getName(), contactItem.getPhoneNumber()).toString(), 6);
                actionSendRepo.addItem(chatItem);
                Utils.resend((Activity) getContext());
                break;
            case R.id.info_group:
                Utils.sendAnalytics("SearchContainer", "Вкладка Диалоги", "Popup.Инфо о группе", "From search");
                GroupInfoActivity.Companion.launchActivity(getContext(), contactItem.getUser());
                break;
            case R.id.left_group:
                Utils.sendAnalytics("SearchContainer", "Вкладка Диалоги", "Popup.Покинуть группу", "From search");
                leftGroup(contactItem);
                break;
            case R.id.del_broadcast:
                Utils.sendAnalytics("SearchContainer", "Вкладка Диалоги", "Popup.Удалить рассылку", "From search");
                delGroup(contactItem);
                break;
        }
    }

    private void delGroup(final ContactItem contactItem) {
        String message;
        // User type 4 selects the broadcast confirmation text and is also passed as the flag to
        // deleteGroup.
        if (contactItem.getUserType() == 4) {
            message = getContext().getString(R.string.del_broadcast_confirm);
        } else {
            message = getContext().getString(R.string.del_group_confirm);
        }
        // Nothing is deleted unless the dialog's button is pressed; then the server call, the
        // local contact removal and the adapter removal happen together.
        Utils.showMessageDialog(message, getContext(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                XMPPService.deleteGroup(getContext(), contactItem.getUser(), contactItem.getUserType() == 4);
                contactManager.delContact(contactItem.getId());
                searchAdapter.itemDelete(contactItem);
            }
        });

    }

    private void leftGroup(final ContactItem contactItem) {
        Utils.showMessageDialog(getContext().getString(R.string.left_group_confirm), getContext(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Leaving a group removes it locally in the same way as deleting it.
                XMPPService.deleteGroupSelf(getContext(), contactItem.getUser(), false);
                contactManager.delContact(contactItem.getId());
                searchAdapter.itemDelete(contactItem);
            }
        });
    }
    /**
     * Returns HTML in which every case-insensitive match of query is wrapped in a font tag and all
     * other text is HTML-escaped. For text "x<Ab" and query "ab" the result is "x&lt;" followed by
     * a font tag around "Ab". Callers only pass a non-empty query.
     */
    private static String highlight(String text, String query, String color) {
        Matcher m = Pattern.compile("(?i)" + Pattern.quote(query)).matcher(text);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        while (m.find()) {
            sb.append(TextUtils.htmlEncode(text.substring(last, m.start())));
            sb.append("<font color='").append(color).append("'>").append(TextUtils.htmlEncode(m.group())).append("</font>");
            last = m.end();
        }
        sb.append(TextUtils.htmlEncode(text.substring(last)));
        return sb.toString();
    }

    /**
     * Page numbers start at 0; results are for the logged-in user's messages.
     */
    private List<SearchChatItem> getDbItems(String query, int page){
        return dataHelper.searchAllMessagesByPage(contactManager.getConnectionUserId(), query, page);
    }

    private void refreshSearch(String query){
        int i, l;
        // The query is stored before any results are built, so a refresh that finishes later
        // replays it.
        searchAdapter.setQuery(query);
        currentQuery = query;

        ArrayList<Object> searchItems = new ArrayList<>();
        switch (activeTab) {
            case conversation:
            case group:
            case broadcast:
            case news:
                for (i = 0, l = tmpItems.size(); i < l; i++) {
                    ContactItem item = tmpItems.get(i);
                    // Name and phone are joined before matching, so the query can span both: "Ann"
                    // with "7701" gives "ann7701", which matches "n77". An empty query keeps every
                    // contact.
                    if (item != null && (item.getName() + item.getPhoneNumber()).toLowerCase().contains(query.toLowerCase())) {
                        searchItems.add(item);
                    }
                }
                // Message search is skipped for blank queries, so only contacts are listed then.
                if (!query.trim().equals("")) {
                    List<SearchChatItem> chatItems = getDbItems(query, 0);
                    int size = chatItems.size();
                    // The loop runs backwards so that remove(i) only shifts entries already
                    // visited.
                    for (i = size - 1; i >= 0; i--) {
                        SearchChatItem messageItem = chatItems.get(i);
                        int userId;
                        if (contactManager.getConnectionUserId() == messageItem.getContactFromId() ) {
                            userId = messageItem.getContactToId();
                        } else {
                            userId = messageItem.getContactFromId();
                        }
                        ContactItem contactItem = contactManager.getContactItem(userId);
                        // Messages whose partner is not a known contact are dropped from the
                        // results.
                        if (contactItem == null) {
                            chatItems.remove(i);
                            Log.w(TAG, "removed message from " + userId);
                        } else {
                            String origString = messageItem.getMessageText();
                            // Pattern.quote makes regex characters in the query match literally,
                            // and (?i) ignores case. The matched text is kept, so for the
                            // query "ab" the text "xABy" keeps "AB" as written, wrapped in the
                            // font tag.
                            origString = highlight(origString, query, "#ff3068");

                            if (messageItem.getGroupUserId() != 0) {
                                // The sender name is escaped because the whole string is parsed by
                                // Html.fromHtml below, while the highlighted text is already
                                // escaped.
                                String user = TextUtils.htmlEncode(ContactManagerKt.getContactManager(getContext()).getUserName(chatItems.get(i).getGroupUserId())) + ": ";
                                origString = user + origString;
                            } else if (messageItem.getContactFromId() == contactManager.getConnectionUserId()) {
                                // Own messages in one-to-one chats get a bold prefix; group
                                // messages show the sender name instead.
                                origString = "<b>Вы: </b>" + origString;
                            }
                            messageItem.setText(Html.fromHtml(origString));
                        }
                    }
                    if (!chatItems.isEmpty()) {
                        // The header is added only when at least one message survives filtering.
                        searchItems.add(new SearchAdapter.SearchHeaderItem());
                        searchItems.addAll(chatItems);
                    }
                    counter = 1;
                    // a full page from the database means more results may follow
                    if (size == 20) {
                        searchItems.add(new SearchAdapter.SearchLoadMoreItem());
                    }
                }
                break;
            case contact:
                // The contact tab resyncs and sorts tmpItems in place on the main thread before
                // filtering.
                contactManager.syncContactItemsWithoutGroups(tmpItems);
                Collections.sort(tmpItems);
                for (i = 0, l = tmpItems.size(); i < l; i++) {
                    ContactItem item = tmpItems.get(i);
                    if (item != null && (item.getName() + item.getPhoneNumber()).toLowerCase().contains(query.toLowerCase())) {
                        searchItems.add(item);
                    }
                }
                // Phone-book entries are listed after app contacts and match on name plus
                // normalized number.
                for (i = 0, l = PhoneBook.getInstance(getContext()).getItems(true).size(); i < l; i++) {
                    AddressBookItem item = PhoneBook.getInstance(getContext()).getItems(true).get(i);
                    if (item != null && (item.getName() + item.getNormalizedNumber()).toLowerCase().contains(query.toLowerCase())) {
                        searchItems.add(item);
                    }
                }
                break;
            default:
                // Unknown tabs fall through with an empty result list, which still clears the
                // adapter.
                Log.w(TAG, "unknown tab");
        }

        searchAdapter.setItems(searchItems);
        searchAdapter.notifyDataSetChanged();
    }

    private void loadMore(){
        // Loading continues only when the adapter confirms a footer was removed, so one footer
        // click fetches one page.
        if (!searchAdapter.removeFooter()) {
            return;
        }

        ArrayList<Object> searchItems = new ArrayList<>();
        int size = 0;
        List<SearchChatItem> chatItems = new ArrayList<>();
        if (currentQuery.length() > 0) {
            // Post-increment fetches the current page and advances the counter: the first call
            // after a search asks for page 1 and leaves counter at 2.
            chatItems = getDbItems(currentQuery, counter++);
            size = chatItems.size();
            for (int i = size-1; i >= 0; i--) {
                int userId;
                if (contactManager.getConnectionUserId() == chatItems.get(i).getContactFromId() ) {
                    userId = chatItems.get(i).getContactToId();
                } else {
                    userId = chatItems.get(i).getContactFromId();
                }
                SearchChatItem messageItem = chatItems.get(i);
                ContactItem contactItem = contactManager.getContactItem(userId);
                if (contactItem==null) {
                    chatItems.remove(i);
                    Log.w(TAG, "contactItem null: "+userId);
                } else {
                    String origString = messageItem.getMessageText();
                    // Same escaping and prefix rules as refreshSearch, applied to the new page.
                    origString = highlight(origString, currentQuery, "blue");

                    if (messageItem.getGroupUserId()!=0) {
                        String user = TextUtils.htmlEncode(ContactManagerKt.getContactManager(getContext()).getUserName(chatItems.get(i).getGroupUserId()))+": ";
                        origString = user + origString;
                    } else if (messageItem.getContactFromId()==contactManager.getConnectionUserId()) {
                        origString = "<b>Вы: </b>" + origString;
                    }
                    messageItem.setText(Html.fromHtml(origString));
                }
            }
        }

        if (!chatItems.isEmpty()) {
            searchItems.addAll(chatItems);
        }

        if (size == 20){
            searchItems.add(new SearchAdapter.SearchLoadMoreItem());
        }

        // New rows are appended after the existing results rather than replacing them.
        searchAdapter.addItems(searchItems);
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * Changing the tab does not rerun the search; the new tab applies at the next query change or
     * contact refresh.
     */
    public void setActiveTab(Tabs activeTab) {
        this.activeTab = activeTab;
    }
}
