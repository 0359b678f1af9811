/*
 * Shows the user's broadcast conversations in a pull-to-refresh list, with an empty-state panel
 * and a button that opens broadcast creation. Every load goes through refresh. It copies the last
 * list, has the contact manager sync that copy on a background task, then refills and sorts the
 * adapter on the main thread. Whether a load runs depends on tab visibility, an open row menu and
 * a deferred-refresh flag, so requests made while the tab is hidden are replayed when it is shown.
 * A pull starts a group sync in the XMPP service plus a 15-second timer that stops the spinner; a
 * group broadcast received while resumed cancels that timer and reloads.
 */
package kz.prilano.VTalk.activity.main.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.ArrayList;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.MyApp;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.chatmvp.ChatActivity;
import kz.prilano.VTalk.activity.edit_group_profile.EditGroupProfileActivity;
import kz.prilano.VTalk.activity.group_info.GroupInfoActivity;
import kz.prilano.VTalk.activity.main.conversation.ConversationAdapter;
import kz.prilano.VTalk.base.BaseFragment;
import kz.prilano.VTalk.core.ContactItem;
import kz.prilano.VTalk.core.CustomView.SwipeRefreshLayoutWithEmpty;
import kz.prilano.VTalk.core.DefaultAdapterClickListener;
import kz.prilano.VTalk.core.FabScrollListener;
import kz.prilano.VTalk.core.ListRefreshableChange;
import kz.prilano.VTalk.core.Log;
import kz.prilano.VTalk.core.OnBackPressedListener;
import kz.prilano.VTalk.core.OnTabShowListener;
import kz.prilano.VTalk.repo.ActionSendRepo;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.service.XMPPService;
import kz.prilano.VTalk.utils.Utils;

public class BroadcastFragment extends BaseFragment implements Constants,
        OnBackPressedListener, ListRefreshableChange, OnTabShowListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * The runtime simple class name, used as the tag for logging and analytics calls.
     */
    private final String TAG = getClass().getSimpleName();

    @Bind(R.id.refresh)
    SwipeRefreshLayoutWithEmpty swipeRefreshLayout;

    /**
     * Set by onTabShow and cleared by onTabHide; a non-preload refresh loads only while this is
     * true.
     */
    private boolean refreshable;
    /**
     * Created in onCreate. It posts refreshTimeoutRunnable after a pull, and the post is cancelled
     * when a refresh broadcast arrives or the fragment pauses.
     */
    private Handler refreshTimeoutHandler;
    private Runnable refreshTimeoutRunnable;

    private ActionSendRepo actionSendRepo;

    @Bind(R.id.rvConversations)
    RecyclerView recyclerView;

    @Bind(R.id.emptyLay)
    View emptyLay;

    @Bind(R.id.empty_caption)
    TextView emptyCaption;

    private FloatingActionButton fab;

    private ConversationAdapter adapter;

    /**
     * True while a row's popup menu is shown, so refresh defers instead of replacing the adapter
     * contents underneath the menu.
     */
    private boolean isMenuVisible;

    private BroadcastReceiver groupsRefreshReceiver;

    /**
     * Records a refresh that was skipped; the next refresh allowed to run honours it even when not
     * forced.
     */
    private boolean needRefresh;

    /**
     * The last loaded list. Each refresh syncs its own copy on the background thread, so rows keep
     * their objects, and stores it here in onPostExecute.
     */
    private ArrayList<ContactItem> tmpItems = new ArrayList<ContactItem>();

    /**
     * Toggles between the list and the empty panel. It is registered only between onResume and
     * onPause, so it is also called directly after each load and on resume.
     */
    private RecyclerView.AdapterDataObserver adapterDataObserver;

    private ContactManager contactManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Retained across configuration changes, so the adapter, loaded list and callbacks built
        // here survive while the views are rebound in onCreateView.
        setRetainInstance(true);

        actionSendRepo = MyApp.Companion.getTKodein().instance(ActionSendRepo.class);

        contactManager = currentState.getContactManager();

        refreshTimeoutHandler = new Handler();
        // Stops a spinner still running when the timer fires, so a pull that gets no answering
        // broadcast does not spin indefinitely. The null check covers a timer firing after the
        // views are unbound.
        refreshTimeoutRunnable = () -> {
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        };

        groupsRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "groupsRefreshReceiver refresh");
                // The reload answers the pull, so the pending timeout is dropped before
                // refreshing.
                refreshTimeoutHandler.removeCallbacks(refreshTimeoutRunnable);

                // Forced, but still turned into needRefresh if the tab is hidden or a row menu is
                // open.
                refresh(true, false);
            }
        };

        adapter = new ConversationAdapter(new DefaultAdapterClickListener<ContactItem>() {
            @Override
            public void onClick(ContactItem item) {
                String user = item.getUser();
                // When the repo holds pending content, the chosen conversation is recorded as its
                // resend target before the chat opens.
                if(!actionSendRepo.isEmpty()){
                    actionSendRepo.setResendUser(user);
                }
                ChatActivity.Companion.launch(getActivity(), user);
            }

            public void onMenuClick(int menuId, ContactItem item) {
                onMenuItemSelected(menuId, item);
            }

            public void onMenuShow() {
                isMenuVisible = true;
            }

            public void onMenuDismiss() {
                isMenuVisible = false;
            }
        });

        adapterDataObserver = new RecyclerView.AdapterDataObserver() {

            // recyclerView is checked because the observer can run after unbind. With 0 items the
            // empty panel shows and the list is hidden; otherwise the reverse.
            private void refreshVisibility() {
                if (recyclerView != null && adapter.getItemCount() > 0) {
                    Log.w(TAG, "first: " + adapter.getItemCount());
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyLay.setVisibility(View.GONE);

                }

                if (recyclerView != null && adapter.getItemCount() == 0) {
                    recyclerView.setVisibility(View.GONE);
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
        View view = inflater.inflate(R.layout.group, null);

        ButterKnife.bind(this, view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // A zero change duration keeps rows from animating when a reload rewrites them.
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.setNestedScrollingEnabled(false);

        // fab is assigned just below. show and hide run only on scrolling, by which time
        // onCreateView has finished setting it.
        recyclerView.addOnScrollListener(new FabScrollListener() {
            @Override
            public void show() {
                fab.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
            }

            @Override
            public void hide() {
                // Slides the button down by its own height plus fab_margin.
                fab.animate()
                        .translationY(fab.getHeight() + getActivity().getResources().getDimension(R.dimen.fab_margin))
                        .setInterpolator(new AccelerateInterpolator(2)).start();
            }
        });

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(v -> {
            Utils.sendAnalytics(TAG, "Вкладка Рассылки", "Создать новую рассылку", "BroadcastsTab.Fab_Clicked");
            EditGroupProfileActivity.Companion.launchCreate(getContext(), true);
        });

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop the fab margins are dropped

            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) fab.getLayoutParams();
            p.setMargins(0, 0, 0, 0);

            fab.setLayoutParams(p);
        }


        emptyCaption.setText(getString(R.string.empty_broadcast));
        emptyLay.setOnClickListener(v -> {
            Utils.sendAnalytics(TAG, "Вкладка Рассылки", "Клик по пустому списку", "BroadcastsTab.EmptyLay_Clicked");
            EditGroupProfileActivity.Companion.launchCreate(getContext(), true);
        });

        swipeRefreshLayout.setOnRefreshListener(this);
        // Each color comes from a theme attribute, so the spinner cycles the accent, dark primary
        // and primary colors.
        swipeRefreshLayout.setColorSchemeResources(
                Utils.getThemedColor(getActivity(), R.attr.colorAccent),
                Utils.getThemedColor(getActivity(), R.attr.colorPrimaryDark),
                Utils.getThemedColor(getActivity(), R.attr.colorPrimary)
        );
        return view;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound views; callbacks that may run after this check them for null.
        ButterKnife.unbind(this);
    }

    private void refresh(final boolean mustRefresh, boolean preload) {
        // The copy is taken on the main thread. The background sync changes only this copy, and
        // the adapter sees it only in onPostExecute.
        final ArrayList<ContactItem> items = new ArrayList<ContactItem>(tmpItems);
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                contactManager.syncBroadcastItems(items);
                return null;
            }

            protected void onPostExecute(Object o) {

                // Skips the update if the fragment is no longer attached when the sync completes.
                if (getContext() == null) return;

                tmpItems = items;
                // The adapter is rebuilt from the synced list and ordered by
                // CONVERSATION_LAST_COMPARE. The direct observer call then updates the empty panel
                // once the whole rebuild is done.
                adapter.clearItems();
                adapter.getItems().addAll(items);
                adapter.sort(ContactManager.CONVERSATION_LAST_COMPARE);
                adapterDataObserver.onChanged();

                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    Log.i(TAG, "refresh onPostExecute --- swipeRefreshLayout.setRefreshing(false)");
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        };

        // && binds tighter than ||, so preload alone passes regardless of tab or menu state. For
        // example, with the tab hidden and preload false, only needRefresh is set; onTabShow's
        // later refresh(false, false) then sees it and loads. With the tab visible, no menu open,
        // and both flags false, nothing runs.
        if (refreshable && !isMenuVisible || preload) {
            if (needRefresh || mustRefresh) {
                // Cleared before executing, so one deferred request produces one load.
                needRefresh = false;
                asyncTask.execute();
                Log.i(TAG, "refresh");
            }
        } else {
            needRefresh = true;
        }
    }

    private void delGroup(final ContactItem contactItem) {
        // The server deletion, local contact removal and row removal all run in the dialog's click
        // callback, not before confirmation.
        Utils.showMessageDialog(getString(R.string.del_broadcast_confirm), getActivity(), (dialog, which) -> {
            XMPPService.deleteGroup(getContext(), contactItem.getUser(), true);
            contactManager.delContact(contactItem.getId());
            adapter.itemDelete(contactItem);
        });
    }

    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    private void onMenuItemSelected(int menuId, final ContactItem contactItem) {
        // Menu ids other than these two are ignored.
        switch (menuId) {
            case R.id.info_group:
                Utils.sendAnalytics(TAG, "Вкладка Рассылки", "Popup.Инфо о рассылке", "BroadcastsTab.Popup.InfoBroadcast");
                GroupInfoActivity.Companion.launchActivity(getContext(), contactItem.getUser());
                break;
            case R.id.del_broadcast:
                Utils.sendAnalytics(TAG, "Вкладка Рассылки", "Popup.Удалить рассылку", "BroadcastsTab.Popup.DeleteBroadcast");
                delGroup(contactItem);
                break;
        }
    }

    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        // Called before registering, because the observer received no adapter notifications while
        // paused.
        adapterDataObserver.onChanged();
        refresh(true, false);
        IntentFilter intentFilter = new IntentFilter("kz.prilano.VTalk.onReceiveGroup");
        getActivity().registerReceiver(groupsRefreshReceiver, intentFilter);
        adapter.registerAdapterDataObserver(adapterDataObserver);
    }

    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        // Undoes onResume's registrations and cancels any pending spinner timeout so it cannot
        // fire while paused.
        Utils.unregisterReceiver(getActivity(), groupsRefreshReceiver);
        adapter.unregisterAdapterDataObserver(adapterDataObserver);
        refreshTimeoutHandler.removeCallbacks(refreshTimeoutRunnable);
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back press unconsumed.
        return false;
    }

    @Override
    public void refreshData(boolean mustRefresh, boolean preload) {
        // Entry point for outside callers to request a load; it goes through the same checks as
        // any other refresh.
        refresh(mustRefresh, preload);
    }

    @Override
    public void onTabShow() {
        refreshable = true;
        // Not forced, so this loads only if a refresh was deferred while the tab was hidden.
        refresh(false, false);
        Utils.sendAnalytics(TAG, "Главное меню", "Открыта вкладка рассылок", "BroadcastsTab.show");
    }

    @Override
    public void onTabHide() {
        refreshable = false;
    }

    @Override
    public void onRefresh() {
        // Starts the 15000 ms spinner timeout. The list reloads when the onReceiveGroup broadcast
        // arrives, which also cancels this timer.
        refreshTimeoutHandler.postDelayed(refreshTimeoutRunnable, 15000);
        XMPPService.refreshGroups(getActivity(), true);
    }
}
