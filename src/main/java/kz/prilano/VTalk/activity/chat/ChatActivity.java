/*
 * Runs one conversation screen by handing almost every user action, broadcast and EventBus event
 * to a ChatPresenter, which calls back through the View methods to change the adapter, toolbar and
 * input panel. The layout is inflated into MyChatLayout, which keeps the list pinned to the bottom
 * when its height shrinks. The message receiver and the EventBus subscription live from onCreate
 * to onDestroy, while the lock, status, chat-state and group receivers live only from onResume to
 * onPause. Typing sends a throttled composing state and, after a pause, an active state. List
 * position is kept when older messages are inserted at the top.
 */
package kz.prilano.VTalk.activity.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.chat.input_panel.AttachCallback;
import kz.prilano.VTalk.activity.chat.input_panel.InputFragment;
import kz.prilano.VTalk.activity.chat.input_panel.InputPanelCallback;
import kz.prilano.VTalk.activity.chat.input_panel.SendCallback;
import kz.prilano.VTalk.activity.chat.model.ListPosScroll;
import kz.prilano.VTalk.activity.chat.model.OnInputChanged;
import kz.prilano.VTalk.core.BackgroundItem;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.ChatItemClick;
import kz.prilano.VTalk.core.ContactItem;
import kz.prilano.VTalk.core.DefaultActionMode;
import kz.prilano.VTalk.core.EndlessScrollListener;
import kz.prilano.VTalk.core.Events.ConnectionStatusAddListenerEvent;
import kz.prilano.VTalk.core.Events.ConnectionStatusEvent;
import kz.prilano.VTalk.core.Events.ConnectionStatusRemoveListenerEvent;
import kz.prilano.VTalk.core.Events.FileCompressEvent;
import kz.prilano.VTalk.core.Events.FileStatusEvent;
import kz.prilano.VTalk.core.Events.GroupModifyEvent;
import kz.prilano.VTalk.core.Events.UserRefreshedEvent;
import kz.prilano.VTalk.core.Log;
import kz.prilano.VTalk.utils.Utils;

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;

import org.jivesoftware.smackx.chatstates.ChatState;

/**
 * Activity окна чата. Использует свой layout (MyChatLayout) для перехвата изменения размеров,
 * например при появлении клавиатуры. Логика вынесена в ChatPresenter, для которого Activity
 * служит View.
 */
@Deprecated
public class ChatActivity extends InputPanelActivity implements ChatPresenter.View, Constants,
    ChatItemClick, SendCallback, AttachCallback, OnInputChanged, InputPanelCallback {
  /**
   * Tag used for every log line and analytics call from this screen.
   */
  private final String TAG = Utils.getTag(this);
  @Bind(R.id.recyclerView) RecyclerView recyclerView; //список сообщений
  @Bind(R.id.toolbar) Toolbar toolbar; //тулбар
  @Bind(R.id.toolbar_subtitle) TextView subtitle; //подпись в тулбаре
  @Bind(R.id.recyclerViewBackground) ImageView recyclerViewBackground; //фон списка сообщений
  @Bind(R.id.toolbarLay) View toolbarLay; //вью тулбара
  @Bind(R.id.noConnection) View noConnection; //лэйаут, если нет соединения
  @Bind(R.id.title) TextView title; //title тулбара
  @Bind(R.id.logo) ImageView logo; //аватар в тулбаре
  @Bind(R.id.letter) TextView letter; //буква для картинки-заглушки аватара в тулбаре
  @Bind(R.id.fab) FloatingActionButton fab; //плавающая кнопка над списком сообщений
  @Bind(R.id.progressBar) ProgressBar progressBar; //прогрессбар загрузки

  /**
   * Clock reading from Utils.getUnixTime when composing was last sent; starting at 0 means the
   * first non-empty input sends composing once the reading exceeds 1500.
   */
  long startTime = 0;

  /**
   * Created at the end of onCreate; onInput posts the runnable, and onPause removes it so no
   * delayed state is sent after leaving the screen.
   */
  private Handler composingHandler;
  private Runnable composingRunnable;

  private LinearLayoutManager linearLayoutManager;
  private ChatAdapter adapter;
  private ActionBar actionBar;
  private EndlessScrollListener scrollListener;
  private InputFragment inputFragment;
  private ChatPresenter presenter;
  /**
   * Built in initReceivers; each one only forwards its intent to the presenter, so the presenter
   * must exist before any of them is registered.
   */
  private BroadcastReceiver chatReceiver, userStatusReceiver, lockReceiver, userChatStateReceiver, groupReceiver;

  /**
   * Message-selection mode shared with the adapter, which receives it in onCreate; each callback
   * defers the real work to the presenter.
   */
  private DefaultActionMode actionMode = new DefaultActionMode(this) {
    @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      // The context menu is inflated before the base setup runs; the presenter then gets the menu
      // in onPrepareActionMode.
      mode.getMenuInflater().inflate(R.menu.chat_activity_context, menu);
      return super.onCreateActionMode(mode, menu);
    }

    @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      presenter.onPrepareActionMode(menu);
      return super.onPrepareActionMode(mode, menu);
    }

    // Every known item logs an analytics event, then calls the presenter and returns true; an
    // unknown id returns false to report it as unhandled.
    @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      switch (item.getItemId()) {
        case R.id.copy:
          Utils.sendAnalytics(TAG, "Чат", "Выбор - скопировать сообщ", "CopyMessage");
          presenter.copySelected();
          break;
        case R.id.share:
          Utils.sendAnalytics(TAG, "Чат", "Выбор - поделиться", "Share(s)");
          presenter.shareSelected();
          break;
        case R.id.save:
          Utils.sendAnalytics(TAG, "Чат", "Выбор - сохранить сообщ", "SaveMessage(s)");
          presenter.saveSelected();
          break;
        case R.id.reply:
          Utils.sendAnalytics(TAG, "Чат", "Выбор - ответить на сообщ", "ReplyMessage");
          // Modify mode is ended before the input panel switches to reply mode with the selected
          // item; the modify case below ends reply mode in the same way, so only one of the two
          // input modes is active.
          presenter.endModifyMode();
          inputFragment.replyMode(presenter.replySelected());
          break;
        case R.id.del:
          Utils.sendAnalytics(TAG, "Чат", "Выбор - удалить сообщ", "DeleteMessage(s)");
          presenter.delSelected();
          break;
        case R.id.modify:
          Utils.sendAnalytics(TAG, "Чат", "Выбор - изменить сообщ", "ModifyMessage");
          presenter.endReplyMode();
          inputFragment.modifyMode();
          break;
        case R.id.resend:
          Utils.sendAnalytics(TAG, "Чат", "Выбор - переслать сообщ", "ResendMessage(s)");
          presenter.sendSelected();
          break;
        default:
          return false;
      }
      return true;
    }

    @Override public void onDestroyActionMode(ActionMode mode) {
      // The base class tears down its own state first; then the presenter is told that selection
      // is over.
      super.onDestroyActionMode(mode);
      presenter.onDestroyActionMode();
    }

    // The object is cast to ChatItem, so passing any other type throws ClassCastException.
    @Override public void notifyAdapterUpdate(Object object) {
      adapter.itemUpdate((ChatItem) object);
    }

    @Override public void finishActionMode() {
      presenter.finishActionMode();
    }
  };

  /**
   * Every launch variant puts the contact under the "user" extra; the others add only the extras
   * or flags they name.
   */
  public static void launchActivity(Context context, String user) {
    Intent intent = new Intent(context, ChatActivity.class);
    intent.putExtra("user", user);
    context.startActivity(intent);
  }

  public static void launchActivity(Context context, String user, boolean fromNotification, boolean isClearNeeded) {
    Intent intent = new Intent(context, ChatActivity.class);
    intent.putExtra("user", user);
    intent.putExtra("from_notification", fromNotification);
    if (isClearNeeded) {
      // With CLEAR_TOP, an instance already in the task is brought forward and the activities
      // above it are closed, instead of a new copy being stacked.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
    context.startActivity(intent);
  }

  /**
   * Carries the id of a file message under "fileChatId" for the presenter to read from the intent.
   */
  public static void launchActivity(Context context, String user, long fileChatId) {
    Intent intent = new Intent(context, ChatActivity.class);
    intent.putExtra("user", user);
    intent.putExtra("fileChatId", fileChatId);
    context.startActivity(intent);
  }

  //region Super CallBacks

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // MyChatLayout must be the content view so that its onMeasure sees keyboard-driven height
    // changes; ButterKnife.bind has to follow setContentView, because it looks the views up in the
    // window.
    MyChatLayout myChatLayout = new MyChatLayout(this);
    setContentView(myChatLayout);
    ButterKnife.bind(this);
    // Found only after the layout is inflated; isBottomVisible guards against null, but the other
    // inputFragment calls do not.
    inputFragment = (InputFragment) getSupportFragmentManager().findFragmentById(R.id.inputPanel);

    // The presenter is built before initReceivers registers anything, so a broadcast or event
    // delivered at once finds it set.
    presenter = new ChatPresenter(this, new ChatExecutor(this));

    initReceivers(); //чаты, юзер, лок-таймер

    linearLayoutManager = new LinearLayoutManager(this);
    // The adapter gets the action mode so item clicks can start and extend message selection.
    adapter = new ChatAdapter(actionMode, null);
    recyclerView.setAdapter(adapter);

    //включение скролла вниз при открытии клавиатуры, если нижняя часть списка сообщений уже была видна
    recyclerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      // A smaller bottom means the list shrank, for example from 1800 to 1000 px when the keyboard
      // opens; it is scrolled down only if the last item was visible, so a reader scrolled up
      // keeps their place.
      if (bottom < oldBottom) if (isListAtBottom()) setListToBottom();
    });

    recyclerView.setLayoutManager(linearLayoutManager);
    // A change duration of 0 makes item updates redraw instantly instead of cross-fading.
    recyclerView.getItemAnimator().setChangeDuration(0);

    // For the APP_RUTA build type with no saved background, a white default is applied first.
    if (Utils.getBuildType() == APP_RUTA && currentState.getBackgroundData() == null) Utils.setChatBackground(recyclerViewBackground, new BackgroundItem(2, "#ffffff")); //если нет сохраненного фона - зададим белый

    // Applies the background type and data stored in currentState; this runs for every build type.
    Utils.setChatBackground(recyclerViewBackground, new BackgroundItem(currentState.getBackgroundType(), currentState.getBackgroundData()));

    //добавляем тулбар
    setSupportActionBar(toolbar);
    actionBar = getSupportActionBar();
    assert actionBar != null;
    actionBar.setDisplayHomeAsUpEnabled(true);

    toolbarLay.setOnClickListener(view -> {
      Utils.sendAnalytics(TAG, "Чат", "Тулбар - открыть инфо", "ToolbarClick");
      presenter.toolbarClicked();
    });

    fab.setOnClickListener(view -> {
      presenter.fabClicked();
    });

    // Called only after the views, adapter and click listeners are ready, so the presenter can
    // fill them at once and restore from savedInstanceState.
    presenter.onCreate(savedInstanceState);

    composingHandler = new Handler();
    composingRunnable = () -> {
      presenter.sendChatState(ChatState.active);
    };
  }

  @Override protected void onResume() {
    super.onResume();
    presenter.onResume();
    registerOnResumeReceivers();
    // Posted on every resume and paired with the remove event in onPause, so the connection status
    // is only asked for while the screen is visible.
    EventBus.getDefault().post(new ConnectionStatusAddListenerEvent());

    // Redraws all items on each resume, picking up changes made while the screen was paused.
    adapter.notifyDataSetChanged();
  }

  @Override protected void onPause() {
    // Teardown runs in the reverse order of onResume, and all of it runs before super.onPause.
    EventBus.getDefault().post(new ConnectionStatusRemoveListenerEvent());
    composingHandler.removeCallbacks(composingRunnable);
    presenter.onPause();
    unregisterOnPauseReceivers();
    super.onPause();
  }

  @Override protected void onDestroy() {
    presenter.onDestroy();
    unregisterOnDestroyReceivers();
    // Detaching the adapter drops the RecyclerView's reference to it and to its view holders.
    recyclerView.setAdapter(null);
    super.onDestroy();
  }
  //endregion

  //region Other CallBacks

  @Override public void onBackPressed() {
    // super.onBackPressed is not called, so the screen closes only if the presenter chooses to
    // finish it.
    presenter.onBackPressed();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.chat_activity_menu, menu);
    // The presenter gets the inflated menu so it can adjust the items before it is shown.
    presenter.onCreateOptionsMenu(menu);

    return super.onCreateOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        // The toolbar home arrow follows the same presenter path as the back button.
        onBackPressed();
        break;
      case R.id.silent:
        presenter.actionSilentClick(item);
        break;
      case R.id.info:
        Utils.sendAnalytics(TAG, "Чат", "Меню - открыть инфо", "Info");
        presenter.actionInfoClick();
        break;
      case R.id.action_send_file:
        Utils.sendAnalytics(TAG, "Чат", "Меню - Отправить файл", "SendFile");
        presenter.actionSendFileClick();
        break;
      case R.id.action_clear:
        Utils.sendAnalytics(TAG, "Чат", "Меню - очистить историю", "ClearHistory");
        presenter.actionClearClick();
        break;
      case R.id.received_files:
        Utils.sendAnalytics(TAG, "Чат", "Меню - полученные файлы", "ReceivedFiles");
        presenter.actionReceivedFilesClick();
        break;
      case R.id.call:
        presenter.actionCallClick();
        break;
      default:
        // Unhandled ids fall through to the base class, whose result is returned.
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    presenter.onActivityResult(requestCode, resultCode, data);
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The presenter writes its own state after the framework state has been saved.
    presenter.onSaveInstanceState(outState);
  }
  //endregion

  //region Listener CallBacks

  @Override public void onChatItemClick(ChatItem chatItem) {
    presenter.chatItemClick(chatItem);
  }

  @Override public void onGroupAvatarClick(ChatItem chatItem) {
    Utils.sendAnalytics(TAG, "Чат", "Клик по аватару в группе", "GroupAvatarClick");
    presenter.onGroupAvatarClick(chatItem);
  }

  @Override public void onReplyChatItemClick(ChatItem chatItem) {
    presenter.onReplyLayoutClick(chatItem);
  }

  @Override public void send(ChatItem chatItem) {
    presenter.send(chatItem);

    //генерация тестовых картинок по специальному сообщению
    if (chatItem.getMessageText().equals("Operator, I need images")) Utils.generate100images(this);
  }

  @Override public void onFragmentDialogShow() {
    super.onFragmentDialogShow();
  }

  @Override public void attachPhoto() {
    presenter.attachPhoto();
  }

  @Override public void attachVideo() {
    presenter.attachVideo();
  }

  @Override public void attachContact() {
    presenter.attachContact();
  }

  @Override public void attachGallery() {
    presenter.attachGallery();
  }
  //endregion

  //region Receivers
  private void initReceivers() {
    chatReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent receiveIntent) {
        presenter.chatReceive(receiveIntent);
      }
    };

    userStatusReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent receiveIntent) {
        presenter.userStatusReceive(receiveIntent);
      }
    };

    lockReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent receiveIntent) {
        presenter.lockReceive();
      }
    };

    userChatStateReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent receiveIntent) {
        presenter.userChatStateReceive(receiveIntent);
      }
    };

    groupReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent receiveIntent) {
        presenter.groupUsersReceive(receiveIntent);
      }
    };

    // Registration waits until all five receivers are built; only the message receiver and
    // EventBus start here, and the rest wait for onResume.
    registerOnCreateReceivers();
  }

  public void onEventMainThread(ConnectionStatusEvent event) {
    // INVISIBLE hides the banner but keeps its layout space, so the list does not shift when the
    // connection changes.
    noConnection.setVisibility(event.isConnected ? View.INVISIBLE : View.VISIBLE);
  }

  public void onEventMainThread(FileStatusEvent event) {
    presenter.onFileStatusEvent(event);
  }

  public void onEventMainThread(FileCompressEvent event) {
    presenter.onFileCompressEvent(event);
  }

  public void onEventMainThread(GroupModifyEvent event) {
    // Group changes and user refreshes both go to the same presenter refresh, keyed by the
    // affected user.
    presenter.onChatRefreshEvent(event.user);
  }

  public void onEventMainThread(UserRefreshedEvent event) {
    presenter.onChatRefreshEvent(event.user);
  }

  /**
   * EventBus delivers to the public onEventMainThread methods on the main thread; because
   * registration lasts until onDestroy, those events also arrive while the screen is paused.
   */
  private void registerOnCreateReceivers() {
    EventBus.getDefault().register(this);

    Utils.registerReceiver(this, chatReceiver, "kz.prilano.VTalk.onReceiveMessage");
  }

  /**
   * Each receiver listens for one custom action string; these four are removed again in onPause.
   */
  private void registerOnResumeReceivers() {
    Utils.registerReceiver(this, lockReceiver, "kz.prilano.VTalk.onReceiveLockTimer");
    Utils.registerReceiver(this, userStatusReceiver, "kz.prilano.VTalk.onReceiveUserStatus");
    Utils.registerReceiver(this, userChatStateReceiver, "kz.prilano.VTalk.onReceiveChatState");
    Utils.registerReceiver(this, groupReceiver, "kz.prilano.VTalk.onReceiveGroup");
  }

  private void unregisterOnPauseReceivers() {
    Utils.unregisterReceiver(this, lockReceiver);
    Utils.unregisterReceiver(this, userStatusReceiver);
    Utils.unregisterReceiver(this, userChatStateReceiver);
    Utils.unregisterReceiver(this, groupReceiver);
  }

  private void unregisterOnDestroyReceivers() {
    EventBus.getDefault().unregister(this);

    Utils.unregisterReceiver(this, chatReceiver);
  }
  //endregion

  //region Adapter Methods
  @Override public void adapterItemAdd() {
    adapter.itemAdd();
  }

  @Override public void adapterItemUpdate(ChatItem chatItem) {
    adapter.itemUpdate(chatItem);
  }

  @Override public void adapterItemDelete(ChatItem chatItem) {
    adapter.itemDelete(chatItem);
  }

  @Override public void adapterItemsDeleteAll() {
    adapter.notifyDataSetChanged();
  }

  @Override public void setAdapterItems(ArrayList<ChatItem> arrayList) {
    adapter.setItems(arrayList);
  }

  @Override public void addOnScrollItemsTop(int itemsCount) {
    // Worked case: first visible item 5, itemsCount 20, top -30 px. After 20 items are inserted at
    // the start, the old item 5 sits at 25, so scrolling to 25 with offset -30 keeps the same
    // message at the same pixel position.
    int position = linearLayoutManager.findFirstVisibleItemPosition() + itemsCount;
    View view = linearLayoutManager.getChildAt(0);
    int top = (view == null) ? 0 : view.getTop();
    // The position and offset must be read before the insertion, because afterwards the layout
    // manager reports the shifted state.
    adapter.itemAddArrayAtBegin(itemsCount);

    //сохраняем видимую позицию после добавления элементов сверху
    linearLayoutManager.scrollToPositionWithOffset(position, top);
  }

  @Override public void addOnScrollItemsBottom(int itemsCount) {
    adapter.itemAddArray(itemsCount);
  }
  //endregion

  //---------------------------------------------------------
  //region UI Methods

  @Override public void showToast(String text) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
  }

  @Override public void setUserStatus(String status) {
    subtitle.setText(status);
    subtitle.setVisibility(View.VISIBLE);
  }

  @Override public void setToolbarTitle(String title) {
    if (actionBar != null) actionBar.setDisplayShowTitleEnabled(false);
    this.title.setText(title);
    subtitle.setVisibility(View.GONE);
  }

  @Override public void setToolbarLogo(final ContactItem contactItem, final LruCache<Integer, Bitmap> lbm) {
    Utils.loadAvatar(letter, logo, contactItem, lbm);
  }

  /**
   * Each call adds a new listener, but only the latest one is kept in the field, and that is the
   * one disableScrollListener removes.
   */
  @Override public void setScrollListener() {
    scrollListener = new EndlessScrollListener() {
      @Override public void loadPrev(EndlessScrollListener.LoadCallback loadCallback) {
       presenter.onScrollPrev(loadCallback);
        Log.i(TAG, "loadPrev");
      }

      @Override public void loadNext(EndlessScrollListener.LoadCallback loadCallback) {
        presenter.onScrollNext(loadCallback);
        Log.i(TAG, "loadNext");
      }

      @Override public void loadNextEof() {
        presenter.scrollNextEof();
        Log.i(TAG, "scrollNextEof");
      }
    };
    recyclerView.addOnScrollListener(scrollListener);
  }

  @Override public void hideCryptMenu(Menu menu) {
  }

  @Override public void setCryptEnabledMenu(Menu menu, boolean isTurnOnCrypt) {
  }

  @Override public void finishActivity() {
    finish();
  }

  @Override public void finishActionMode() {
    actionMode.finishActionModeNow();
  }

  @Override public boolean isActionMode() {
    return actionMode.isActionMode();
  }

  @Override public ListPosScroll getListPos() {
    // The position of the first visible item plus the top pixel of the first attached child; with
    // no child, the offset defaults to 0.
    int position = linearLayoutManager.findFirstVisibleItemPosition();
    View view = linearLayoutManager.getChildAt(0);
    int top = view != null ? view.getTop() : 0;

    return new ListPosScroll(position, top);
  }

  @Override public void setListPos(ListPosScroll listPosScroll) {
    linearLayoutManager.scrollToPositionWithOffset(listPosScroll.pos, listPosScroll.offset);

    // The restored item is highlighted so it is easy to find after the jump.
    adapter.itemHighlight(listPosScroll.pos);

    Log.i(TAG, "setListPos: " + listPosScroll.pos + " offset: " + listPosScroll.offset);
  }

  @Override public boolean isListAtBottom() {
    // The list counts as at the bottom when the last visible index equals the last index; with an
    // empty list both sides are -1, since RecyclerView.NO_POSITION is -1, so the result is true.
    return linearLayoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1;
  }

  @Override public void setListToBottom() {
    Log.i(TAG, "setListToBottom");

    // Jumps to the last item without animation; used both on request from the presenter and after
    // height shrinks.
    linearLayoutManager.scrollToPosition(adapter.getItemCount() - 1);
  }

  @Override public void disableScrollListener() {
    recyclerView.removeOnScrollListener(scrollListener);
  }

  @Override public void setFabVisible(boolean isVisible) {
    fab.setVisibility(isVisible ? View.VISIBLE : View.GONE);
  }

  @Override public void showNoInternet() {
    Toast.makeText(ChatActivity.this, R.string.no_connection_call, Toast.LENGTH_LONG).show();
  }

  @Override public boolean isBottomVisible() {
    return inputFragment != null && inputFragment.isBottomVisible();
  }

  @Override public void hideBottom() {
    inputFragment.hideBottom();
  }

  @Override public void setChatText(String text) {
    inputFragment.setInputText(text);
  }

  @Override public String getChatText() {
    return inputFragment.getInputText();
  }

  @Override public void onInput(String input) {
    // Empty input, such as a cleared field, neither sends composing nor restarts the active-state
    // timer.
    if (input.equals("")) return;

    long newTime = Utils.getUnixTime();
    // Throttle: with startTime 10000, an input at 11000 (a gap of 1000) sends nothing, while one
    // at 11600 (a gap of 1600) sends composing and moves startTime to 11600.
    if (newTime - startTime > 1500) {
      presenter.sendChatState(ChatState.composing);
      startTime = newTime;
    }

    //after the user stops typing for 2 seconds, send the active state
    composingHandler.removeCallbacks(composingRunnable);
    composingHandler.postDelayed(composingRunnable, 2000);
  }

  @Override public void closeReplyMode() {
    // Called from the input panel when its reply bar is closed; the presenter then clears its
    // reply state.
    presenter.endReplyMode();
  }
  //endregion

  //region Other Methods
  @Override public void gotoReplyMessage() {
    presenter.highlightMessage();
  }

  @Override public void endModifyMode() {
    inputFragment.endModifyMode();
  }

  @Override public void endReplyMode() {
    inputFragment.endReplyMode();
  }

  @Override public void enableLock() {
  }

  @Override public void disableLock() {
  }

  @Override public void hideProgressBar() {
    // Hidden once the presenter finishes its first load; nothing here shows the bar again.
    progressBar.setVisibility(View.GONE);
  }
  //endregion

  public class MyChatLayout extends RelativeLayout {

    /**
     * An inner class, so it can call the activity's isListAtBottom and setListToBottom; it
     * inflates R.layout.chat into itself and becomes the content view.
     */
    public MyChatLayout(Context context) {
      super(context);
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      inflater.inflate(R.layout.chat, this);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // getHeight is the height from the last layout, while the spec holds the new one. The check
      // runs before super.onMeasure, so isListAtBottom still reads the old layout. For example,
      // 1800 px shrinking to 1000 px with the last item visible keeps the list at the bottom.
      int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
      final int actualHeight = getHeight();

      // Checks if the keyboard has been shown
      if (actualHeight > proposedHeight) {
        //если список был внизу - оставляем его внизу после уменьшения высоты
        if (isListAtBottom()) setListToBottom();
      }

      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
