/*
 * Shows the group conversations tab as a list with an empty-state layout and a create button.
 * Every full reload goes through refresh: it copies tmpItems, syncs the copy through
 * contactManager in a background AsyncTask, then on the main thread replaces the adapter's rows,
 * sorts them and switches between the list and the empty view. Reloads run only while the tab is
 * shown and no row menu is open; a blocked request sets needRefresh so a later allowed call
 * catches up. Broadcast receivers and EventBus are registered in onResume and released in onPause,
 * and they either update one row or force a reload. Pull-to-refresh asks XMPPService for groups,
 * and a 15-second timeout stops the spinner if no groups broadcast arrives.
 */
package kz.prilano.VTalk.activity.main.groups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.MyApp;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.Tabs;
import kz.prilano.VTalk.activity.chatmvp.ChatActivity;
import kz.prilano.VTalk.activity.edit_group_profile.EditGroupProfileActivity;
import kz.prilano.VTalk.activity.group_info.GroupInfoActivity;
import kz.prilano.VTalk.activity.main.conversation.ConversationAdapter;
import kz.prilano.VTalk.base.BaseFragment;
import kz.prilano.VTalk.core.ContactItem;
import kz.prilano.VTalk.core.CustomView.SwipeRefreshLayoutWithEmpty;
import kz.prilano.VTalk.core.DefaultAdapterClickListener;
import kz.prilano.VTalk.core.Events.GroupModifyEvent;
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

public class GroupFragment extends BaseFragment implements Constants,
        OnBackPressedListener, ListRefreshableChange, OnTabShowListener,
        SwipeRefreshLayout.OnRefreshListener
{

    private final String TAG = getClass().getSimpleName();
    
    @Bind(R.id.emptyLay)
    View emptyLay;
    /**
     * This is null between onDestroyView and the next onCreateView, which is why the timeout
     * runnable and onPostExecute check it before use.
     */
    @Bind(R.id.refresh)
    SwipeRefreshLayoutWithEmpty swipeRefreshLayout;
    @Bind(R.id.recycler_view)
    RecyclerView recyclerView;

    /**
     * The last loaded list. Each reload task syncs its own copy on a background thread, so rows
     * keep their objects. It is stored here and copied into the adapter on the main thread, after
     * the adapter is cleared.
     */
    private ArrayList<ContactItem> tmpItems = new ArrayList<>();


    private BroadcastReceiver chatReceiver;
    private ConversationAdapter adapter;
    private RecyclerView.AdapterDataObserver adapterDataObserver;
    /**
     * Set when a refresh is asked for but cannot run yet. The next refresh that is allowed to run
     * will reload even when it is not forced. Starting a reload clears it.
     */
    private boolean needRefresh;
    /**
     * Set by onTabShow and cleared by onTabHide.
     */
    private boolean refreshable; // in visible tab
    /**
     * Toggled by the adapter's onMenuShow and onMenuDismiss. While it is true, a non-preload
     * refresh only sets needRefresh, so the rows are not cleared and rebuilt under an open popup.
     */
    private boolean isMenuVisible;
    private ActionSendRepo actionSendRepo;
    private FloatingActionButton fab;
    private BroadcastReceiver groupsRefreshReceiver;

    /**
     * Created in onCreate on the main thread. onRefresh posts the runnable 15 seconds ahead, and
     * the groups broadcast and onPause cancel it.
     */
    private Handler refreshTimeoutHandler;
    private Runnable refreshTimeoutRunnable;
    private ContactManager contactManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // onCreate therefore runs once per instance, and the objects it builds survive
        // configuration changes.
        setRetainInstance(true);

        actionSendRepo = MyApp.Companion.getTKodein().instance(ActionSendRepo.class);
        contactManager = currentState.getContactManager();

        refreshTimeoutHandler = new Handler();
        // Only stops the spinner and never reloads. It checks for an unbound or idle layout before
        // touching it.
        refreshTimeoutRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);
            }
        };

        // A groups broadcast ends a pull: it cancels the pending timeout and asks for a forced
        // reload, which still passes the tab and menu gate in refresh. The reload's onPostExecute
        // is what stops the spinner.
        groupsRefreshReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.i(TAG, "groupsRefreshReceiver refresh");
                refreshTimeoutHandler.removeCallbacks(refreshTimeoutRunnable);
                refresh(true, false);
            }
        };

        // On a message broadcast, first updates the activity's counter for the group tab. If the
        // intent names a user whose row is in the adapter, only that row is synced and redrawn or
        // moved up. A missing user extra or an unknown row falls back to a forced full refresh.
        chatReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.i(TAG, "chatReceiver");

                ((RefreshCounterListener) getActivity())
                        .refreshCounter(Tabs.group);
                String user = intent.getStringExtra("user");
                if (user != null)
                {
                    ContactItem contactItem = ContactManagerKt.getContactItem(user, adapter.getItems());
                    if(contactItem != null){
                        contactManager.syncContactItem(contactItem);

                        // A broadcast without this extra yields -1.
                        int messageStatus = intent.getIntExtra("msgStatus", -1);
                        // This status check decides between redrawing the row where it is and
                        // moving it up the list.
                        if (SimpleUtilsKt.equalsToFirst(messageStatus, 6, 4))
                        {
                            adapter.itemUpdate(contactItem);
                        }
                        else{
                            adapter.itemMoveUp(contactItem);
                        }
                    }
                    else
                        refresh(true, false);
                }
                else
                    refresh(true, false);

            }
        };

        // Built once thanks to the retained instance. Each new view attaches this same adapter in
        // onCreateView.
        adapter = new ConversationAdapter(new DefaultAdapterClickListener<ContactItem>()
        {
            @Override
            public void onClick(ContactItem item)
            {
                String user = item.getUser();
                // When actionSendRepo holds something, the tapped user is recorded as its resend
                // target before the chat opens.
                if (!actionSendRepo.isEmpty())
                {
                    actionSendRepo.setResendUser(user);
                }
                ChatActivity.Companion.launch(getActivity(), user);
            }

            @Override
            public void onMenuClick(int menuId, ContactItem cursor)
            {
                onMenuItemSelected(menuId, cursor);
            }

            @Override
            public void onMenuShow()
            {
                isMenuVisible = true;
            }

            @Override
            public void onMenuDismiss()
            {
                isMenuVisible = false;
            }
        });

        // Switches between the list and emptyLay. It reacts only to onChanged and
        // onItemRangeRemoved, so inserts or moves alone do not toggle the views. onResume and
        // onPostExecute also call onChanged directly.
        adapterDataObserver = new RecyclerView.AdapterDataObserver()
        {
            private void refreshVisibility()
            {
                // The recyclerView null check covers a call after onDestroyView. emptyLay is bound
                // and unbound together with it, so one check protects both.
                if (recyclerView != null && adapter.getItemCount() > 0)
                {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyLay.setVisibility(View.GONE);
                }
                if (recyclerView != null && adapter.getItemCount() == 0)
                {
                    recyclerView.setVisibility(View.GONE);
                    emptyLay.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onChanged()
            {
                super.onChanged();
                refreshVisibility();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount)
            {
                super.onItemRangeRemoved(positionStart, itemCount);
                refreshVisibility();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // ButterKnife.bind fills the three @Bind fields from this view, and the code below needs
        // them.
        View view = inflater.inflate(R.layout.group, null);
        ButterKnife.bind(this, view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // Turning off the change animation lets itemUpdate redraw a row at once, without a
        // cross-fade.
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.setNestedScrollingEnabled(false);

        // The listener refers to fab, which is only assigned below. This works because show and
        // hide run only on scrolling, after onCreateView has returned.
        recyclerView.addOnScrollListener(new FabScrollListener()
        {

            @Override
            public void show()
            {
                fab.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
            }

            @Override
            public void hide()
            {
                // Slides the button down by its own height plus fab_margin, which getDimension
                // already returns in pixels.
                fab.animate().translationY(fab.getHeight() + getActivity().
                        getResources().getDimension(R.dimen.fab_margin)).
                        setInterpolator(new AccelerateInterpolator(2)).start();
            }
        });

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Utils.sendAnalytics(TAG, "Вкладка Группы", "Создать новую группу", "Fab_Clicked");

                EditGroupProfileActivity.Companion.launchCreate(getContext(), false);
            }
        });
        // Before API 21, the margins the layout gives the fab are set to zero.
        if (Build.VERSION.SDK_INT < 21)
        {
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) fab.getLayoutParams();
            p.setMargins(0, 0, 0, 0);
            fab.setLayoutParams(p);
        }

        emptyLay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Utils.sendAnalytics(TAG, "Вкладка Группы", "Клик по пустому списку", "EmptyLay_Clicked");
                EditGroupProfileActivity.Companion.launchCreate(getContext(), false);
            }
        });

        // A swipe calls onRefresh, which starts a server request rather than a local reload.
        swipeRefreshLayout.setOnRefreshListener(this);
        // setColorSchemeResources treats each argument as a color resource id.
        swipeRefreshLayout.setColorSchemeResources(
                Utils.getThemedColor(getActivity(), R.attr.colorAccent),
                Utils.getThemedColor(getActivity(), R.attr.colorPrimaryDark),
                Utils.getThemedColor(getActivity(), R.attr.colorPrimary)
        );
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clears the bound fields. Callbacks that can still arrive check for null before using
        // them.
        ButterKnife.unbind(this);
    }

    /**
     * Decides whether to reload and builds the task. The gate passes when the tab is visible with
     * no menu open, or when preload is true. A blocked call only sets needRefresh. A passing call
     * runs the task only if needRefresh or mustRefresh is set. Example: a hidden tab gets
     * refresh(true, false), so needRefresh becomes true and nothing runs. onTabShow then calls
     * refresh(false, false), the gate passes, needRefresh is true, and the task runs.
     */
    private void refresh(boolean mustRefresh, boolean preload)
    {
        AsyncTask asyncTask = new AsyncTask()
        {
            // The copy is taken when refresh is called, not when the task starts. Overlapping
            // tasks each start from the tmpItems of their own call, and the one that finishes last
            // sets the list.
            private final ArrayList<ContactItem> items = new ArrayList<>(tmpItems);

            @Override
            protected Object doInBackground(Object[] params)
            {
                // Runs off the main thread and writes only this task's items. The adapter is
                // touched in onPostExecute on the main thread.
                contactManager.syncGroupItems(items);
                // The result is not used; onPostExecute reads the synced items field instead.
                return null;
            }

            @Override
            protected void onPostExecute(Object object)
            {
                // If the fragment is detached when the task ends, the result is dropped.
                if (getContext() != null)
                {
                    tmpItems = items;
                    adapter.clearItems();
                    adapter.getItems().addAll(items);
                    // The observer is called directly so the list and empty-view switch follows
                    // the new contents.
                    adapter.sort(ContactManager.CONVERSATION_LAST_COMPARE);
                    adapterDataObserver.onChanged();
                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
                    {
                        Log.i(TAG, "refresh onPostExecute --- swipeRefreshLayout.setRefreshing(false)");
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        };

        // The menu check is skipped for preloads, so refreshData with preload true can load a
        // hidden tab.
        if (!(refreshable && !isMenuVisible) && !preload)
            needRefresh = true;
        else
        {
            if (needRefresh || mustRefresh)
            {
                // Cleared before execute, so the deferred request is counted as served even if its
                // result is later dropped because the fragment is detached.
                needRefresh = false;
                asyncTask.execute();
                Log.i(TAG, "refresh");
            }
        }
    }

    /**
     * Removes the row from storage by id and from the adapter at once, without a reload.
     */
    private void delGroup(ContactItem contactItem)
    {
        contactManager.delContact(contactItem.getId());
        adapter.itemDelete(contactItem);
    }

    /**
     * Nothing happens until the user confirms in the dialog. The service call, the storage update
     * and the local user type change then run in that order, and the row is redrawn in place, not
     * removed.
     */
    private void leftGroup(final ContactItem contactItem)
    {
        Utils.showMessageDialog(getString(R.string.left_group_confirm), getActivity()
                , new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        XMPPService.deleteGroupSelf(getContext(), contactItem.getUser(), false);


                        contactManager.leftGroup(contactItem.getId());
                        contactItem.setUserType(5);
                        adapter.itemUpdate(contactItem);
                    }
                });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    /**
     * Handles the popup actions for one row. A menu id not listed here is ignored.
     */
    private void onMenuItemSelected(int menuId, ContactItem contactItem)
    {
        int userId = contactItem.getId();
        switch (menuId)
        {
            case R.id.info_group:
                Utils.sendAnalytics(TAG, "Вкладка Группы", "Popup.Инфо о группе", "Popup.InfoGroup");

                GroupInfoActivity.Companion.launchActivity(getContext(), contactItem.getUser());

                break;
            case R.id.left_group:
                Utils.sendAnalytics(TAG, "Вкладка Группы", "Popup.Покинуть группу", "Popup.LeaveGroup");
                leftGroup(contactItem);

                break;
            case R.id.del_group_from_list:
                Utils.sendAnalytics(TAG, "Вкладка Группы", "Popup.Удалить группу из списка", "Popup.DeleteGroup");

                delGroup(contactItem);

                break;
            case R.id.convSilent:

                // Flips the current state. For example, a row that is not silent becomes silent in
                // the item, in storage and on screen, and the matching analytics event is sent.
                boolean setSilent = !contactItem.isSilent();
                if (setSilent)
                    Utils.sendAnalytics(TAG, "Вкладка Группы", "Popup.Не беспокоить", "Popup.Mute");
                else
                    Utils.sendAnalytics(TAG, "Вкладка Группы", "Popup.Включить звук", "Popup.Mute_off");
                    
                contactItem.setSilent(setSilent);
                contactManager.setSilent(userId, setSilent);
                adapter.itemUpdate(contactItem);
                break;

        }
    }

    @Override
    public void onResume()
    {
        Log.i(TAG, "onResume");
        super.onResume();
        // Syncs the empty view with the retained adapter before the observer is registered below.
        // It matters after a recreated view, whose views start out in their layout defaults.
        adapterDataObserver.onChanged();
        // The forced reload still passes through the tab and menu gate, so a hidden tab only marks
        // needRefresh here.
        refresh(true, false);
        // Delivers GroupModifyEvent to onEventMainThread while resumed. Each register here is
        // paired with the unregister in onPause.
        EventBus.getDefault().register(this);
        getActivity().registerReceiver(chatReceiver,
                new IntentFilter("kz.prilano.VTalk.onReceiveMessage"));
        getActivity().registerReceiver(groupsRefreshReceiver,
                new IntentFilter("kz.prilano.VTalk.onReceiveGroup"));
        adapter.registerAdapterDataObserver(adapterDataObserver);
    }

    @Override
    public void onPause()
    {
        Log.i(TAG, "onPause");
        super.onPause();
        EventBus.getDefault().unregister(this);
        Utils.unregisterReceiver(getActivity(), chatReceiver);
        Utils.unregisterReceiver(getActivity(), groupsRefreshReceiver);
        adapter.unregisterAdapterDataObserver(adapterDataObserver);
        // Removes the timeout so it cannot run while paused. A spinner that is still turning is
        // left as it is.
        refreshTimeoutHandler.removeCallbacks(refreshTimeoutRunnable);
    }

    @Override
    public boolean onBackPressed()
    {
        return false;
    }

    @Override
    public void refreshData(boolean mustRefresh, boolean preload)
    {
        // Gives outside callers the same gated refresh, including the preload path that skips the
        // visibility check.
        refresh(mustRefresh, preload);
    }

    @Override
    public void onTabShow()
    {
        refreshable = true;
        // Not forced, so it reloads only when a request was deferred while the tab was hidden or a
        // menu was open.
        refresh(false, false);
        Utils.sendAnalytics(TAG, "Главное меню", "Открыта вкладка групп", "show");
    }

    @Override
    public void onTabHide()
    {
        // Only lowers the flag. A task already running still finishes and fills the adapter.
        refreshable = false;
    }

    @Override
    public void onRefresh()
    {
        // Posts the 15,000 ms timeout first. The list itself reloads only when the service answers
        // with a groups broadcast.
        refreshTimeoutHandler.postDelayed(refreshTimeoutRunnable, 15000L);
        XMPPService.refreshGroups(getActivity(), false);
    }

    /**
     * EventBus calls this method on the main thread because of its name. It updates one row only,
     * and an event for a user not in the adapter is ignored without a reload.
     */
    public void onEventMainThread(GroupModifyEvent event)
    {
        Log.i(TAG, "GroupModifyEvent");
        ContactItem contactItem = ContactManagerKt.getContactItem(event.user, adapter.getItems());
        if (contactItem != null)
        {
            contactManager.syncContactItem(contactItem);
            adapter.itemUpdate(contactItem);
        }
    }
}
