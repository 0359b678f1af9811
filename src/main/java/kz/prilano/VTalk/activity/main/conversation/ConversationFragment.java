/*
 * Shows the conversations tab: a RecyclerView of ContactItem rows, an empty placeholder, and a
 * floating menu for starting a conversation, group or broadcast. Because the instance is retained,
 * onCreate builds the adapter, two broadcast receivers and a data observer only once; onResume
 * registers them and asks for a refresh, and onPause unregisters them. A refresh copies tmpItems,
 * lets ContactManager sync the copy on a background thread, then replaces and sorts the adapter
 * contents on the main thread. Message, presence and EventBus events redraw, move or rewrite a
 * single row when the contact is already listed, and some paths fall back to a full refresh.
 * Refreshes run at once or are deferred, depending on tab visibility and on whether a row's popup
 * menu is open.
 */
package kz.prilano.VTalk.activity.main.conversation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.MergedTabsToggle;
import kz.prilano.VTalk.MyApp;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.Tabs;
import kz.prilano.VTalk.activity.chatmvp.ChatActivity;
import kz.prilano.VTalk.activity.choose_contact.ChooseContactActivity;
import kz.prilano.VTalk.activity.contact_info.InfoActivity;
import kz.prilano.VTalk.activity.edit_group_profile.EditGroupProfileActivity;
import kz.prilano.VTalk.activity.group_info.GroupInfoActivity;
import kz.prilano.VTalk.base.BaseFragment;
import kz.prilano.VTalk.core.ChatContactItem;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.ContactItem;
import kz.prilano.VTalk.core.DefaultAdapterClickListener;
import kz.prilano.VTalk.core.Events.GroupModifyEvent;
import kz.prilano.VTalk.core.Events.UserRefreshedEvent;
import kz.prilano.VTalk.core.FabScrollListener;
import kz.prilano.VTalk.core.ListRefreshableChange;
import kz.prilano.VTalk.core.Log;
import kz.prilano.VTalk.core.OnBackPressedListener;
import kz.prilano.VTalk.core.OnTabShowListener;
import kz.prilano.VTalk.core.RefreshCounterListener;
import kz.prilano.VTalk.repo.ActionSendRepo;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.ContactManagerKt;
import kz.prilano.VTalk.service.XMPPService;
import kz.prilano.VTalk.utils.SimpleUtilsKt;
import kz.prilano.VTalk.utils.Utils;

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;
import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

public class ConversationFragment extends BaseFragment implements Constants,
        OnBackPressedListener, ListRefreshableChange, OnTabShowListener {

    private static final String TAG = ConversationFragment.class.getSimpleName();

    @Bind(R.id.recycler_view)
    RecyclerView recyclerView;

    @Bind(R.id.emptyLay)
    View emptyLay;

    @Bind(R.id.fam)
    FloatingActionsMenu floatingActionsMenu;

    @Bind(R.id.disableBackground)
    View disableBackground;

    @Bind(R.id.fabConversation)
    FloatingActionButton fabConversation;

    @Bind(R.id.fabGroup)
    FloatingActionButton fabGroup;

    @Bind(R.id.fabBroadcast)
    FloatingActionButton fabBroadcast;

    @Bind(R.id.swipeRefreshLayout)
    SwipeRefreshLayout swipeRefreshLayout;

    private ConversationAdapter adapter;

    /**
     * Result of the last finished refresh. Each refresh starts from a copy of it and replaces it
     * when done.
     */
    private ArrayList<ContactItem> tmpItems = new ArrayList<>();

    /**
     * needRefresh records a request that arrived while refreshes were gated off. isMenuVisible is
     * true while a row popup is shown. refreshable is false while the tab is hidden.
     */
    private boolean needRefresh, isMenuVisible, refreshable;

    private BroadcastReceiver chatReceiver, broadcastPresenceReceiver;

    private RecyclerView.AdapterDataObserver adapterDataObserver;

    /**
     * Queue of items waiting to be forwarded. While it is non-empty, tapping a row also sets that
     * row's user as the resend target.
     */
    private ActionSendRepo actionSendRepo;

    private ContactManager contactManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        // Starts out refreshable, so refreshes can run before onTabShow or onTabHide is ever
        // called.
        refreshable = true;
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes. The adapter, receivers and observer built
        // below persist, while the bound views are rebuilt in onCreateView each time.
        setRetainInstance(true);
        actionSendRepo = MyApp.Companion.getTKodein().instance(ActionSendRepo.class);
        contactManager = currentState.getContactManager();

        // Refreshes one row when the presence user is already listed. A listed-user miss is
        // ignored. A missing user extra or a missing adapter or item list triggers a full forced
        // refresh instead.
        broadcastPresenceReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Log.i(TAG, "onReceivePresence");

                        String user = intent.getStringExtra("user");
                        if (user != null && adapter != null && adapter.getItems() != null) {
                            ContactItem contactItem = ContactManagerKt.getContactItem(user, adapter.getItems());
                            if (contactItem != null) {
                                contactManager.syncContactItem(contactItem);
                                adapter.itemUpdate(contactItem);
                            }
                        } else {
                            refresh(true, false);
                        }
                    }
                };

        chatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "chatReceiver broadcast");
                ((RefreshCounterListener) getActivity()).refreshCounter(Tabs.conversation);

                final String user = intent.getStringExtra("user");
                final int type = intent.getIntExtra("msg_type", 0);
                // A missing msg_type defaults to 0, which matches no case, so such broadcasts only
                // update the tab counter.
                switch (type) {
                    case 1: {
                        if (user != null) {
                            ContactItem contactItem = ContactManagerKt.getContactItem(user, adapter.getItems());
                            if (contactItem != null) {
                                contactManager.syncContactItem(contactItem);
                                int messageStatus = intent.getIntExtra("msgStatus", -1);
                                // When equalsToFirst is true for the status against 6 and 4, the
                                // row is only redrawn. Any other status, including a missing one
                                // (-1), moves the row up instead.
                                if (SimpleUtilsKt.equalsToFirst(messageStatus, 6, 4)) {
                                    adapter.itemUpdate(contactItem);
                                } else {
                                    adapter.itemMoveUp(contactItem);
                                }
                            } else {
                                // A sender not yet in the list cannot be updated in place, so the
                                // whole list is reloaded.
                                refresh(true, false);
                            }
                        } else {
                            refresh(true, false);
                        }
                    }
                    break;
                    case 4: {
                        String packetId = intent.getStringExtra("packetId");

                        if (user != null) {
                            ContactItem contactItem = ContactManagerKt.getContactItem(user, adapter.getItems());
                            if (contactItem != null) {
                                contactManager.syncContactItem(contactItem);
                                ChatItem item = contactManager.getUserLastChat(contactItem.getId());
                                // Acts only when the intent's packetId equals the packet id of the
                                // contact's stored last chat. That is, the affected message is the
                                // one shown as the row preview. Otherwise nothing changes.
                                if (item != null && item.getPacketId() != null && packetId != null && item.getPacketId().equals(packetId)) {
                                    // Replace the message text with row telling message was deleted
                                    item.setMessageText(getString(R.string.message_deleted));
                                    item.setMessageType(12);
                                    // The rewritten item is written back to the contact manager
                                    // only when it has the same id as the contact's cached last
                                    // chat.
                                    if (item.getId() == contactItem.getLastChat().getId()) {
                                        contactManager.setUserLastChat(user, item);
                                    }
                                    adapter.itemUpdate(contactItem);
                                }
                            }
                        }
                    }
                    break;
                    // Same flow as the deletion case, except the preview text becomes msg_text. If
                    // that extra is missing, the text is set to null.
                    case 5: {
                        String packetId = intent.getStringExtra("packetId");

                        if (user != null) {
                            ContactItem contactItem = ContactManagerKt.getContactItem(user, adapter.getItems());
                            if (contactItem != null) {
                                contactManager.syncContactItem(contactItem);
                                String text = intent.getStringExtra("msg_text");
                                ChatItem item = contactManager.getUserLastChat(contactItem.getId());
                                if (item != null && item.getPacketId() != null && packetId != null && item.getPacketId().equals(packetId)) {
                                    // Replace the message text with the edited text
                                    item.setMessageText(text);
                                    item.setMessageType(13);
                                    if (item.getId() == contactItem.getLastChat().getId()) {
                                        contactManager.setUserLastChat(user, item);
                                    }
                                    adapter.itemUpdate(contactItem);
                                }
                            }
                        }
                    }
                    break;
                }
            }
        };

        adapter = new ConversationAdapter(new DefaultAdapterClickListener<ContactItem>() {
            @Override
            public void onClick(ContactItem contactItem) {
                String user = contactItem.getUser();
                // While items are queued for forwarding, opening a chat also sets that chat's user
                // as the target they are resent to.
                if (!actionSendRepo.isEmpty()) {
                    actionSendRepo.setResendUser(user);
                }
                ChatActivity.Companion.launch(getActivity(), user);
            }

            @Override
            public void onMenuClick(int menuId, ContactItem item) {
                onMenuItemSelected(menuId, item);
            }

            @Override
            public void onMenuShow() {
                // refresh defers while this is true, so the list is not replaced under an open
                // popup. The deferred request runs on the next refresh call once the popup is
                // dismissed.
                isMenuVisible = true;
            }

            @Override
            public void onMenuDismiss() {
                isMenuVisible = false;
            }
        });
        // Switches between the list and the empty placeholder. Only onChanged and
        // onItemRangeRemoved are overridden, so insert-only notifications do not change
        // visibility.
        adapterDataObserver = new RecyclerView.AdapterDataObserver() {
            private void refreshVisibility() {
                // The null check makes this a no-op once unbind has cleared the views, for example
                // when a refresh finishes after the view is destroyed.
                if (swipeRefreshLayout != null && adapter.getItemCount() > 0) {
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    emptyLay.setVisibility(View.GONE);
                }
                if (swipeRefreshLayout != null && adapter.getItemCount() == 0) {
                    swipeRefreshLayout.setVisibility(View.GONE);
                    emptyLay.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onChanged() {
                super.onChanged();
                refreshVisibility();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                refreshVisibility();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conversation, container, false);
        // Fills the @Bind fields from the new view. They stay valid until ButterKnife.unbind in
        // onDestroyView.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "onViewCreated");

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // With a zero change duration, item change notifications redraw rows without the default
        // change animation.
        recyclerView.getItemAnimator().setChangeDuration(0L);
        recyclerView.setNestedScrollingEnabled(false);

        recyclerView.addOnScrollListener(new FabScrollListener() {
            @Override
            public void show() {
                floatingActionsMenu.animate().translationY(0.0F).setInterpolator(new DecelerateInterpolator(2.0F)).start();
            }

            @Override
            public void hide() {
                // Moves the menu down by its own height plus fab_margin so it leaves the screen.
                // For example, a height of 168px and a margin of 48px give a translationY of
                // 216px.
                floatingActionsMenu.animate().translationY(floatingActionsMenu.getHeight() + getActivity().getResources().getDimension(R.dimen.fab_margin)).setInterpolator(new AccelerateInterpolator(2.0F)).start();
            }
        });

        emptyLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.sendAnalytics(TAG, "Вкладка Диалоги", "Клик по пустому списку", "EmptyLay_Clicked");
                startActivity(new Intent(getActivity(), ChooseContactActivity.class));
            }
        });

        //анимация исчезновения/появления фона и кнопок
        final Animation animFadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        final Animation animFadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        animFadeIn.setDuration(200);
        animFadeOut.setDuration(200);

        //нажатие на фон сворачивает меню
        disableBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                floatingActionsMenu.collapse();
                return false;
            }
        });

        //включение/отключение фона и кнопок с анимацией
        floatingActionsMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                disableBackground.setVisibility(View.VISIBLE);
                disableBackground.startAnimation(animFadeIn);
            }

            @Override
            public void onMenuCollapsed() {
                disableBackground.startAnimation(animFadeOut);
                disableBackground.setVisibility(View.INVISIBLE);
            }
        });

        fabConversation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Utils.sendAnalytics(TAG, "Вкладка Диалоги", "Открыть новый диалог", "FabNewConversation_Clicked");
                startActivity(new Intent(getActivity(), ChooseContactActivity.class));
            }
        });

        fabGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Utils.sendAnalytics(TAG, "Вкладка Диалоги", "Создать новую группу", "FabNewGroup_Clicked");

                EditGroupProfileActivity.Companion.launchCreate(getContext(), false);
            }
        });

        fabBroadcast.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Utils.sendAnalytics(TAG, "Вкладка Диалоги", "Создать новую рассылку", "FabNewBroadcast_Clicked");

                EditGroupProfileActivity.Companion.launchCreate(getContext(), true);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true, false);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    /**
     * mustRefresh forces a reload even when no deferred request exists. preload bypasses the
     * visibility and popup gate. The worker task is created on every call, but it only executes
     * when the gate and a flag allow it.
     */
    private void refresh(final boolean mustRefresh, boolean preload) {

        AsyncTask<Object, Object, Object> asyncTask = new AsyncTask<Object, Object, Object>() {
            // The copy is taken when the task is constructed, so the background sync never mutates
            // tmpItems or the adapter's list directly.
            private final ArrayList<ContactItem> taskItems = new ArrayList<>(tmpItems);

            @Override
            protected Object doInBackground(Object[] params) {
                // preferences comes from the base class. When it is null the task is cancelled,
                // and AsyncTask then calls onCancelled instead of onPostExecute, leaving the list
                // untouched.
                if (preferences == null) {
                    cancel(true);
                    return null;
                }
                if (preferences.getMergedTabs() == MergedTabsToggle.on) {
                    contactManager.syncConversationItemsWithGroups(taskItems);
                } else {
                    contactManager.syncConversationItems(taskItems);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                // A null context means the fragment is detached, so the result is dropped and
                // tmpItems keeps its previous contents.
                if (getContext() != null) {
                    tmpItems = taskItems;
                    adapter.clearItems();
                    adapter.getItems().addAll(taskItems);
                    adapter.sort(ContactManager.CONVERSATION_LAST_COMPARE);
                    // The observer is called directly, so the list/empty visibility is updated
                    // even while it is not registered with the adapter.
                    adapterDataObserver.onChanged();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        };

        // Example: the tab is visible and no popup is open, so the gate passes. onResume's
        // refresh(true,false) then runs at once. If the tab is hidden, the same call only sets
        // needRefresh.
        if ((refreshable && !isMenuVisible) || preload) {
            if (needRefresh || mustRefresh) {
                // The spinner is shown only when there is nothing on screen yet. Otherwise the old
                // rows stay visible during the reload.
                if (adapter.getItems().size() == 0) {
                    swipeRefreshLayout.setRefreshing(true);
                }
                // Cleared before execution, so a deferred request is consumed by exactly this run.
                // If the gate passes with neither flag set, nothing happens.
                needRefresh = false;
                asyncTask.execute();
                Log.i(TAG, "refresh");
            }
        } else {
            // Deferral happens whenever the gate fails, even for a forced refresh. The request is
            // replayed by a later call such as onTabShow.
            needRefresh = true;
        }
    }

    /**
     * Stores the value 1 as the contact's conversation flag and removes the row locally, without
     * reloading the list.
     */
    private void closeConversation(final ContactItem contactItem) {

        contactManager.setContactConversation(contactItem.getId(), 1);
        adapter.itemDelete(contactItem);
    }

    /**
     * Asks for confirmation first. On confirm, it tells XMPPService to delete the group (the last
     * argument is true for user type 4), removes the contact from storage and removes its row.
     */
    private void delBroadcast(final ContactItem contactItem) {
        String cmd = getString(R.string.del_broadcast_confirm);

        Utils.showMessageDialog(cmd, getActivity(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                XMPPService.deleteGroup(getContext(), contactItem.getUser(), contactItem.getUserType() == 4);
                contactManager.delContact(contactItem.getId());
                adapter.itemDelete(contactItem);
            }
        });
    }

    /**
     * After confirmation, it notifies the service, records the exit in ContactManager, and keeps
     * the row. The row is only redrawn with its user type changed to 5.
     */
    private void leftGroup(final ContactItem contactItem) {
        String cmd = getString(R.string.left_group_confirm);

        Utils.showMessageDialog(cmd, getActivity(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                XMPPService.deleteGroupSelf(getContext(), contactItem.getUser(), contactItem.getUserType() == 4);
                contactManager.leftGroup(contactItem.getId());
                contactItem.setUserType(5);
                adapter.itemUpdate(contactItem);
            }
        });
    }

    /**
     * Unlike delBroadcast and leftGroup, this removes the contact and its row at once, with no
     * confirmation dialog.
     */
    private void delGroup(final ContactItem contactItem) {
        contactManager.delContact(contactItem.getId());
        adapter.itemDelete(contactItem);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    private void onMenuItemSelected(int menuId, final ContactItem contactItem) {
        final int userId = contactItem.getId();
        switch (menuId) {
            case R.id.info:
                Utils.sendAnalytics(TAG, "Вкладка Диалоги", "Popup.Открыть инфо", "Popup.InfoConversation");
                Intent intent = new Intent(getActivity(), InfoActivity.class);
                intent.putExtra("user", contactItem.getUser());
                startActivity(intent);
                break;

            case R.id.close:
                Utils.sendAnalytics(TAG, "Вкладка Диалоги", "Popup.Закрыть диалог", "Popup.CloseConversation");
                closeConversation(contactItem);
                break;

            case R.id.del_broadcast:
                Utils.sendAnalytics(TAG, "Вкладка Диалоги", "Popup.Удалить рассылку", "Popup.DeleteBroadcast");

                // Only items of user type 4 are deleted. For other types this choice only sends
                // the analytics event.
                if (contactItem.getUserType() == 4) {
                    delBroadcast(contactItem);
                }
                break;

            case R.id.resend:
                Utils.sendAnalytics(TAG, "Вкладка Диалоги", "Popup.Переслать контакт", "Popup.ResendConversation");
                // Builds a message of type 6 whose text is the contact's name and phone, queues it
                // for forwarding, and hands off to Utils.resend. Tapping a row while the queue is
                // non-empty then records that row's user as the resend target.
                ChatContactItem chatContactItem = new ChatContactItem(contactItem.getName(), contactItem.getPhoneNumber());
                ChatItem chatItem = new ChatItem(chatContactItem.toString(), 6);
                actionSendRepo.addItem(chatItem);
                Utils.resend(getActivity());
                break;

            case R.id.info_group:
                Utils.sendAnalytics(TAG, "Вкладка Диалоги", "Popup.Инфо о группе", "Popup.InfoGroup");
                GroupInfoActivity.Companion.launchActivity(getContext(), contactItem.getUser());
                break;

            case R.id.del_group_from_list:
                Utils.sendAnalytics(TAG, "Вкладка Диалоги", "Popup.Удалить группу из списка", "Popup.DeleteGroup");
                delGroup(contactItem);
                break;

            case R.id.left_group:
                Utils.sendAnalytics(TAG, "Вкладка Диалоги", "Popup.Покинуть группу", "Popup.LeaveGroup");
                leftGroup(contactItem);
                break;

            case R.id.silent:
                // Toggles mute: the in-memory item, the stored flag and the row are updated, and
                // then the service is told the user changed.
                boolean silent = !contactItem.isSilent();

                if (silent) {
                    Utils.sendAnalytics(TAG, "Вкладка Диалоги", "Popup.Не беспокоить", "Popup.Mute");
                } else {
                    Utils.sendAnalytics(TAG, "Вкладка Диалоги", "Popup.Включить звук", "Popup.Mute_off");
                }
                contactItem.setSilent(silent);
                contactManager.setSilent(userId, silent);
                adapter.itemUpdate(contactItem);
                XMPPService.userUpdated(getActivity(), contactItem.getUser());
                break;
        }
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume count " + adapter.getItemCount());
        super.onResume();

        // The retained adapter may already hold rows while the freshly inflated views show the
        // layout defaults, so visibility is applied right away. An empty adapter waits for the
        // refresh result.
        if (adapter.getItemCount() > 0) {
            adapterDataObserver.onChanged();
        }

        // Forced on every resume, but still deferred if the tab is hidden or a popup is open.
        refresh(true, false);

        IntentFilter chatFilter = new IntentFilter("kz.prilano.VTalk.onReceiveMessage");
        getActivity().registerReceiver(chatReceiver, chatFilter);

        IntentFilter presenceFilter = new IntentFilter("kz.prilano.VTalk.onReceivePresence");
        getActivity().registerReceiver(broadcastPresenceReceiver, presenceFilter);

        // Registered only while resumed, matching the receivers. Outside this window, only
        // refresh's direct call updates visibility.
        adapter.registerAdapterDataObserver(adapterDataObserver);

        // While registered, EventBus delivers GroupModifyEvent and UserRefreshedEvent to the
        // onEventMainThread methods on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        Utils.unregisterReceiver(getActivity(), chatReceiver);
        Utils.unregisterReceiver(getActivity(), broadcastPresenceReceiver);
        adapter.unregisterAdapterDataObserver(adapterDataObserver);

        // Collapses the menu without animation, so it is not left expanded when the fragment comes
        // back.
        floatingActionsMenu.collapseImmediately();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns true only when it collapsed an expanded menu, signalling that the back press was
     * handled here.
     */
    @Override
    public boolean onBackPressed() {
        // if plus-menu is expanded, collapse it by back-button
        boolean isBackPressed = false;
        if (floatingActionsMenu.isExpanded()) {
            floatingActionsMenu.collapse();
            isBackPressed = true;
        }

        return isBackPressed;
    }

    @Override
    public void refreshData(boolean mustRefresh, boolean preload) {
        refresh(mustRefresh, preload);
    }

    /**
     * Passes mustRefresh as false, so it runs only a refresh deferred while the tab was hidden or
     * a popup was open.
     */
    @Override
    public void onTabShow() {
        refreshable = true;
        refresh(false, false);
        Utils.sendAnalytics(TAG, "Главное меню", "Открыта вкладка диалогов", "DialogsTab.show");
    }

    /**
     * Refreshes requested while hidden are only recorded in needRefresh, unless they are preloads.
     */
    @Override
    public void onTabHide() {
        refreshable = false;
    }

    /**
     * Redraws the listed row for the modified group after syncing it. Groups not in the list are
     * ignored, with no full refresh.
     */
    public void onEventMainThread(GroupModifyEvent event) {
        Log.i(TAG, "GroupModifyEvent");
        ContactItem contactItem = ContactManagerKt.getContactItem(event.user, adapter.getItems());
        if (contactItem != null) {
            contactManager.syncContactItem(contactItem);
            adapter.itemUpdate(contactItem);
        }
    }

    /**
     * Same as the group case: re-syncs and redraws the user's row only if that user is already
     * listed.
     */
    public void onEventMainThread(UserRefreshedEvent event) {
        Log.i(TAG, "UserRefreshedEvent");
        ContactItem contactItem = ContactManagerKt.getContactItem(event.user, adapter.getItems());
        if (contactItem != null) {
            contactManager.syncContactItem(contactItem);
            adapter.itemUpdate(contactItem);
        }
    }

}
