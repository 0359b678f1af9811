/*
 * Shows the user's chat contacts followed by phone book entries whose number matches no contact,
 * and reloads that list off the main thread. Broadcasts, tab show and hide, onResume and the host
 * activity all call refresh(), which either starts executeRefresh() at once or sets needRefresh so
 * the load runs later, once the tab is shown and no popup menu is open. executeRefresh() works on
 * a copy of the last contact list: it syncs and sorts the copy in the background, publishes the
 * contacts first, then filters the phone book and fills the adapter. Receivers are registered in
 * onResume and unregistered in onPause. Row clicks open a chat or an SMS, and popup actions mute,
 * show info, delete or forward a contact.
 */
package kz.prilano.VTalk.activity.main.contacts;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.MyApp;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.RefreshContactsState;
import kz.prilano.VTalk.activity.chatmvp.ChatActivity;
import kz.prilano.VTalk.activity.contact_info.InfoActivity;
import kz.prilano.VTalk.activity.main.MainResultCallback;
import kz.prilano.VTalk.activity.main.search.SearchTextProvider;
import kz.prilano.VTalk.base.BaseActivity;
import kz.prilano.VTalk.base.BaseFragment;
import kz.prilano.VTalk.base.permissions.PermHelper;
import kz.prilano.VTalk.core.AddressBookItem;
import kz.prilano.VTalk.core.ChatContactItem;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.ContactItem;
import kz.prilano.VTalk.core.DefaultAdapterClickListener;
import kz.prilano.VTalk.core.FabScrollListener;
import kz.prilano.VTalk.core.ListRefreshableChange;
import kz.prilano.VTalk.core.Log;
import kz.prilano.VTalk.core.OnTabShowListener;
import kz.prilano.VTalk.core.PhoneBook;
import kz.prilano.VTalk.repo.ActionSendRepo;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.ContactManagerKt;
import kz.prilano.VTalk.service.XMPPService;
import kz.prilano.VTalk.utils.Utils;

public class ContactFragment extends BaseFragment implements Constants, ListRefreshableChange, OnTabShowListener,
        SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = ContactFragment.class.getSimpleName();
    private ContactAdapter adapter;
    private FloatingActionButton fab;

    private BroadcastReceiver broadcastContactsChange;
    private BroadcastReceiver broadcastContacts;
    private ContactManager contactManager;
    /**
     * Records a refresh request that could not run yet. refresh() with mustRefresh false loads
     * only when this is set, and executeRefresh() clears it.
     */
    private boolean needRefresh;
    /**
     * Toggled by the adapter's onMenuShow and onMenuDismiss. While true, every refresh that is not
     * a preload is deferred through needRefresh.
     */
    private boolean isMenuVisible;

    private BroadcastReceiver refreshContactsReceiver;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True between onTabShow and onTabHide. Together with isMenuVisible it decides whether
     * refresh() may load now.
     */
    private boolean refreshable;
    private ActionSendRepo actionSendRepo;
    /**
     * Contacts produced by the last finished load. Each load starts from a copy of this list, and
     * onPostExecute replaces it with the new result.
     */
    private ArrayList<ContactItem> tmpContactItems = new ArrayList<>();
    private ArrayList<AddressBookItem> tmpBookItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its adapter, receivers and cached list, across configuration
        // changes, so onCreate is not run again for them.
        setRetainInstance(true);
        contactManager = currentState.getContactManager();
        actionSendRepo = MyApp.Companion.getTKodein().instance(ActionSendRepo.class);
        // Presence change receiver. With a "user" extra it updates only that row; without one it
        // forces a full reload.
        broadcastContactsChange = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "broadcastContactsChange");
                String user = intent.getStringExtra("user");

                if (user != null) {
                    // The user is looked up among the items the adapter shows. If no row matches,
                    // the broadcast is ignored.
                    ContactItem contactItem = ContactManagerKt.getContactItem(user, adapter.getContactItems());
                    if (contactItem != null) {
                        contactManager.syncContactItem(contactItem);
                        adapter.itemUpdate(contactItem);
                    }

                } else {
                    refresh(true,false);
                }
            }
        };

        broadcastContacts = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "onReceiveContacts");
                refresh(true,false);
            }
        };
        adapter = new ContactAdapter(new DefaultAdapterClickListener<Object>() {
            @Override
            public void onClick(Object item) {
                if (item instanceof ContactItem) {
                    String user = ((ContactItem) item).getUser();

                    // A non-empty send queue means a forward is pending, so the clicked user is
                    // recorded as its target before the chat opens.
                    if (!actionSendRepo.isEmpty()) {
                        actionSendRepo.setResendUser(user);
                    }

                    ChatActivity.Companion.launch(getActivity(), user);
                } else if (item instanceof AddressBookItem) {
                    // Phone book rows have no chat, so a click opens an SMS to the entry's
                    // normalized number.
                    Intent intent = Utils.getSmsIntentWithText(getContext(), ((AddressBookItem) item).getNormalizedNumber());
                    getActivity().startActivity(intent);
                } else {
                    Log.w(TAG, "did not handle click");
                }
            }

            @Override
            public void onMenuClick(int itemId, Object item) {
                if (item instanceof ContactItem) {
                    onMenuItemSelected(itemId, (ContactItem) item);
                }
            }

            @Override
            public void onMenuShow() {
                isMenuVisible = true;
            }

            @Override
            public void onMenuDismiss() {
                isMenuVisible = false;
            }
        });
        // Only stops the pull-to-refresh spinner. It does not reload the list; that happens
        // through broadcastContacts.
        refreshContactsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    Log.i(TAG, "onReceiveContacts --- swipeRefreshLayout.setRefreshing(false)");
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.contact, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // A zero change duration makes single-row updates, such as presence or mute changes,
        // redraw without a cross-fade.
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.setNestedScrollingEnabled(false);

        // This listener uses fab, which is assigned a few lines below. Its callbacks only run on
        // scroll, after this method has returned.
        recyclerView.addOnScrollListener(new FabScrollListener() {
            @Override
            public void show() {
                fab.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
            }

            @Override
            public void hide() {

                // Slides the button down by its height plus the margin, so it clears the bottom
                // edge. For example, a 168 px button with a 48 px margin moves down by 216 px.
                int height = fab.getHeight();
                float dimension = getActivity().getResources().getDimension(R.dimen.fab_margin);
                fab.animate().translationY(height + dimension).setInterpolator(new AccelerateInterpolator(2)).start();
            }
        });

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(v -> {
            Utils.sendAnalytics(TAG, "Вкладка Контакты", "Создать новый контакт", "Fab_Clicked");
            ((MainResultCallback) getActivity()).addContact();
        });

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) fab.getLayoutParams();
            p.setMargins(0, 0, 0, 0);
            fab.setLayoutParams(p);
        }

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(
                Utils.getThemedColor(getActivity(), R.attr.colorAccent),
                Utils.getThemedColor(getActivity(), R.attr.colorPrimaryDark),
                Utils.getThemedColor(getActivity(), R.attr.colorPrimary));
        return view;
    }

    /**
     * With the tab hidden, refreshable is false, so only needRefresh is set. The next onTabShow
     * calls refresh(false, false), and needRefresh then triggers the load. A preload skips the tab
     * and menu check but still needs mustRefresh or needRefresh.
     */
    private void refresh(boolean mustRefresh, boolean preload) {
        if ((refreshable && !isMenuVisible) || preload) {
            if (needRefresh || mustRefresh) {
                executeRefresh();
                Log.i(TAG, "refresh?");
            }

        } else {
            needRefresh = true;
        }
    }

    public void executeRefresh() {
        // Clearing needRefresh when the load starts means a request deferred while it runs
        // still counts.
        needRefresh = false;
        // The spinner is shown only for an empty list. Reloads of a list that is already filled
        // run without it.
        if (adapter.items.isEmpty()) {
            swipeRefreshLayout.setRefreshing(true);
        }

        // The task's fields shadow the fragment's fields of the same names. Each run therefore
        // works on its own lists, and the background thread never touches the lists the adapter
        // holds.
        AsyncTask asyncTask = new AsyncTask() {
            private final ArrayList<ContactItem> tmpContactItems = new ArrayList<>(ContactFragment.this.tmpContactItems);
            private final ArrayList<AddressBookItem> tmpBookItems = new ArrayList<>();

            @Override
            protected void onProgressUpdate(Object[] values) {
                adapter.getItems().clear();
                adapter.getItems().addAll(tmpContactItems);
                adapter.notifyDataSetChanged();
            }

            @Override
            protected Object doInBackground(Object[] objects) {

                contactManager.syncContactItemsWithoutGroups(tmpContactItems);
                // Sorts by the natural ordering of ContactItem.
                Collections.sort(tmpContactItems);
                publishProgress();

                // Keep only address book entries whose number does not belong to a known contact
                ArrayList<AddressBookItem> addressBookItems = PhoneBook.getInstance(getContext()).getItems(true);
                tmpBookItems.clear();
                for (AddressBookItem addressBookItem : addressBookItems) {
                    boolean isOnVtalk = false;
                    // Each phone book entry is compared with every contact, which is n times m
                    // comparisons. A match needs both numbers non-null and exactly equal, so an
                    // entry with no normalized number is always kept.
                    int size = tmpContactItems.size();
                    for (int i = 0; i < size; i++) {
                        ContactItem contactItem = tmpContactItems.get(i);
                        if (contactItem.getPhoneNumber() != null && addressBookItem.getNormalizedNumber() != null
                                && contactItem.getPhoneNumber().equals(addressBookItem.getNormalizedNumber())) {
                            isOnVtalk = true;
                            break;
                        }
                    }
                    if (!isOnVtalk) {
                        addressBookItem.setShowData();
                        tmpBookItems.add(addressBookItem);
                    }
                }

                return null;
            }

            // Contacts come first and phone book entries after them. The result becomes the
            // starting copy for the next load; if two loads overlap, the one that finishes last
            // wins.
            @Override
            protected void onPostExecute(Object o) {

                ContactFragment.this.tmpContactItems = tmpContactItems;
                adapter.getItems().clear();
                adapter.getItems().addAll(tmpContactItems);
                adapter.getItems().addAll(tmpBookItems);
                adapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);

            }
        };

        // executeOnExecutor exists only from API 11, where plain execute() runs tasks one at a
        // time. The thread pool lets this load start without waiting behind other tasks.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            asyncTask.execute();
        }

    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        refresh(true,false);
        IntentFilter intentFilter = new IntentFilter("kz.prilano.VTalk.onReceiveContacts");
        getActivity().registerReceiver(broadcastContacts, intentFilter);
        intentFilter = new IntentFilter("kz.prilano.VTalk.onReceivePresence");
        getActivity().registerReceiver(broadcastContactsChange, intentFilter);
        intentFilter = new IntentFilter("kz.prilano.VTalk.onReceiveRefreshContacts");
        getActivity().registerReceiver(refreshContactsReceiver, intentFilter);
        Utils.hideKeyboard(getActivity());
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        Utils.unregisterReceiver(getActivity(), broadcastContacts);
        Utils.unregisterReceiver(getActivity(), refreshContactsReceiver);
        Utils.unregisterReceiver(getActivity(), broadcastContactsChange);
    }

    /**
     * Handles the popup menu actions for a chat contact. Phone book rows never reach here, because
     * onMenuClick passes on only ContactItem.
     */
    private void onMenuItemSelected(int itemId, final ContactItem contactItem) {
        switch (itemId) {
            case R.id.silent:
                // Flips the current mute state. The new value is stored on the item and in
                // contactManager, the row is redrawn, and XMPPService is told about the user.
                boolean silent = !contactItem.isSilent();
                if (silent) {
                    Utils.sendAnalytics(TAG, "Вкладка Контакты", "Popup.Не беспокоить", "Popup.Mute");
                } else {
                    Utils.sendAnalytics(TAG, "Вкладка Контакты", "Popup.Включить звук", "Popup.Mute_off");
                }
                contactItem.setSilent(silent);
                contactManager.setSilent(contactItem.getId(), silent);
                adapter.itemUpdate(contactItem);
                XMPPService.userUpdated(getActivity(), contactItem.getUser());
                break;
            case R.id.info:
                Utils.sendAnalytics(TAG, "Вкладка Контакты", "Popup.Инфо о контакте", "Popup.InfoContact");
                Intent intent = new Intent(getActivity(), InfoActivity.class);
                intent.putExtra("user", contactItem.getUser());
                startActivity(intent);
                break;
            case R.id.del:
                // Nothing is deleted unless the user confirms. Then the contact is removed through
                // contactManager and from the adapter, and XMPPService is started with task 11.
                Utils.showMessageDialog(getActivity().getString(R.string.confirm_del_contact), getActivity(), (dialog, which) -> {
                    Utils.sendAnalytics(TAG, "Вкладка Контакты", "Popup.Удалить контакт", "Popup.DeleteContact");
                    contactManager.delContact(contactItem.getId());
                    adapter.itemDelete(contactItem);
                    Intent serviceIntent = new Intent(getActivity(), XMPPService.class);
                    serviceIntent.putExtra("task", 11);
                    getActivity().startService(serviceIntent);
                });
                break;
            case R.id.resend:
                Utils.sendAnalytics(TAG, "Вкладка Контакты", "Popup.Переслать контакт", "Popup.ResendContact");
                // Queues the contact's name and number as a type 6 chat item. The contact click
                // handler then sets the resend user while the queue is non-empty.
                ChatItem item = new ChatItem(new ChatContactItem(contactItem.getName(), contactItem.getPhoneNumber()).toString(), 6);
                actionSendRepo.addItem(item);
                Utils.resend(getActivity());
                break;
            default:
        }
    }

    @Override
    public void refreshData(boolean mustRefresh, boolean preload) {
        refresh(mustRefresh,preload);
    }

    @Override
    public void onTabShow() {
        refreshable = true;
        refresh(false,false);
        Utils.sendAnalytics(TAG, "Главное меню", "Открыта вкладка контактов", "show");
    }

    @Override
    public void onTabHide() {
        refreshable = false;

        if (((SearchTextProvider) getActivity()).getSearchText().length() > 0) {
            needRefresh = true;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves search submission to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Reports every text change as handled but does not filter this list.
        return true;
    }

    @Override
    public void onRefresh() {
        Log.w(TAG, "onRefresh");
        if (RefreshContactsState.INSTANCE.getState() != RefreshContactsState.StateEnum.process) {
            String[] perms = new String[]{Manifest.permission.READ_CONTACTS};
            ((BaseActivity) getActivity()).requestPermission(perms, new PermHelper(17) {
                @Override
                public void resultSuccess() {
                    Log.w(TAG, "scanBook");
                    XMPPService.scanBook(getActivity());
                }

                @Override
                public void resultFail() {
                    Log.w(TAG, "permisson resultFail");
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        } else {
            Log.w(TAG, "else");
        }
    }

}
