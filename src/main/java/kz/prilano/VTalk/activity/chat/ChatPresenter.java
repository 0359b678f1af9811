/*
 * Presents a chat screen by passing each lifecycle, menu, broadcast, click and file event on to a
 * ChatExecutor and turning the executor's answers into calls on the View interface. The
 * constructor builds four callback objects once, and the same instances go to the executor on
 * every later call. Loading runs through initItems, whose callback fills the adapter, restores the
 * list position and reinstalls the scroll listener. The itemsLoading flag is shared between
 * initItems and onResume so that messages are marked read only once a load has finished.
 */
package kz.prilano.VTalk.activity.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.ScrollDirection;
import kz.prilano.VTalk.activity.chat.model.ListPosScroll;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.ContactItem;
import kz.prilano.VTalk.core.EndlessScrollListener;
import kz.prilano.VTalk.core.Events.FileCompressEvent;
import kz.prilano.VTalk.core.Events.FileStatusEvent;
import kz.prilano.VTalk.utils.SimpleUtilsKt;
import kz.prilano.VTalk.utils.Utils;

import org.jivesoftware.smackx.chatstates.ChatState;

@Deprecated
public class ChatPresenter implements Constants {
	interface View{
		void adapterItemUpdate(ChatItem chatItem);
		void adapterItemAdd();
		void adapterItemDelete(ChatItem chatItem);
		void adapterItemsDeleteAll();
		void setAdapterItems(ArrayList<ChatItem> items);
		void setUserStatus(String textString);
		void disableLock();
		void endModifyMode();
		void endReplyMode();
		void enableLock();
		void finishActivity();
		void finishActionMode();
		ListPosScroll getListPos();
		boolean isActionMode();
		void setListPos(ListPosScroll listPosScroll);
		void setToolbarTitle(String toolbarTitle);
		void setToolbarLogo(ContactItem contactItem, LruCache<Integer, Bitmap> cache);
		void setScrollListener();
		void disableScrollListener();
		void setFabVisible(boolean value);
		void setListToBottom();
		void setChatText(String textToSet);
		void hideCryptMenu(Menu menu);
		void hideProgressBar();
		void hideBottom();
		boolean isBottomVisible();
		void showNoInternet();
		void showToast(String toastText);
		boolean isListAtBottom();
		void setCryptEnabledMenu(Menu menu, boolean enable);
		String getChatText();
		void addOnScrollItemsBottom(int itemsCount);
		void addOnScrollItemsTop(int itemsCount);
	}

	private ChatExecutor executor;
	private ChatCallback.NotifyAdapter notifyAdapterCallback;
	private ChatCallback.ToastCallback toastCallback;
	private ChatCallback.ActionModeFinish actionModeFinish;
	private ChatCallback.ScrollCallback scrollCallback;
	private View view;
	private String TAG = Utils.getTag(this);
	/**
	 * True from the start of initItems until its callback runs; onResume skips setAllMessagesRead
	 * while it is set, because the load callback marks messages read itself.
	 */
	private boolean itemsLoading;

	public ChatPresenter(View view, ChatExecutor executor) {
		this.view = view;
		this.executor = executor;

		createNotifyAdapter();
		createToastCallback();
		createActionModeFinish();
		createScrollCallback();
	}

	public void onCreate(Bundle savedInstanceState) {
		executor.onCreate(savedInstanceState);

		// The executor restores its saved state first; lock messages are cleared and offline data
		// fetched before the lock state is read and the items are loaded.
		executor.clearLockMessages();
		executor.getOffline();

		setLockEnabled();
		initItems(false);
	}

	public void onResume() {
		executor.onResume();
		// Puts back the draft text that onPause stored in the executor.
		view.setChatText(executor.getChatText());

		if(!itemsLoading) {
			executor.setAllMessagesRead();
		}

		refreshToolbar();
	}

	public void onPause() {
		// Saves the list position and the unsent draft so that a later resume or recreation can
		// restore them.
		executor.onPause(view.getListPos());
		executor.setChatText(view.getChatText());
	}

	public void onDestroy() {
		executor.onDestroy();
	}

	/**
	 * Each press closes one layer, in this order: action mode, reply mode, modify mode, then the
	 * bottom panel. Only when none of these is open does the executor decide, finishing the
	 * activity through the callback.
	 */
	public void onBackPressed() {
		if(view.isActionMode()) {
			view.finishActionMode();
			return;
		}
		if(executor.isReplyMode()){
			endReplyMode();
			return;
		}
		if(executor.isModifyMode()) {
			endModifyMode();
			return;
		}
		if(view.isBottomVisible()){
			view.hideBottom();
			return;
		}
		executor.onBackPressed(() -> view.finishActivity());
	}

	public void onCreateOptionsMenu(Menu menu) {
		executor.onCreateOptionsMenu(menu, new ChatCallback.OptionsMenuVisibility() {
			@Override
			public void setCryptEnabled(Menu menu, boolean enable) {
				view.setCryptEnabledMenu(menu, enable);
			}

			@Override
			public void hideCrypt(Menu menu) {
				view.hideCryptMenu(menu);
			}

			@Override
			public void setSilentLabel(String label) {
			}
		});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is RESULT_OK; request codes 2, 10 and 3 are the attachment requests
		if(resultCode == -1){
			// For example, resultCode -1 with requestCode 10 closes the reply bar, while
			// requestCode 5 leaves it open; the executor still receives every result, cancelled
			// ones included.
			if(SimpleUtilsKt.equalsToFirst(requestCode, 2, 10, 3)){
				view.endReplyMode();
			}
		}

		executor.onActivityResult(requestCode, resultCode, data, notifyAdapterCallback,
				toastCallback);
	}

	public void onSaveInstanceState(Bundle outState) {
		// The at-bottom flag is saved together with the position, so the executor has both when
		// the state is restored.
		executor.onSaveInstanceState(outState, view.isListAtBottom(), view.getListPos());
	}

	public void onPrepareActionMode(Menu menu) {
		executor.onPrepareActionMode(menu);
	}

	public void onDestroyActionMode() {
		executor.onDestroyActionMode(notifyAdapterCallback);
	}

	public void finishActionMode() {
		executor.finishActionMode(actionModeFinish);
	}

	public void attachPhoto() {
		executor.attachPhotoStart();
	}

	public void attachVideo() {
		executor.attachVideoStart();
	}

	public void attachContact() {
		executor.attachContactStart();
	}

	public void attachGallery() {
		executor.attachGalleryStart();
	}

	private void createNotifyAdapter() {
		// If the newest message is already in the list, one appended row is enough. Otherwise the
		// list shows an older window of history and is reloaded in full with a progress bar;
		// toBottom then scrolls to the end in either case.
		notifyAdapterCallback = new ChatCallback.NotifyAdapter() {
			@Override
			public void add(boolean toBottom) {
				executor.openConversation();

				if(executor.lastMessageLoaded()){
					view.adapterItemAdd();
				} else{
					reloadList(true);
				}
				if(toBottom){
					view.setListToBottom();
				}
			}

			@Override
			public void update(ChatItem chatItem) {
				view.adapterItemUpdate(chatItem);
			}

			@Override
			public void delete(ChatItem chatItem) {
				view.adapterItemDelete(chatItem);
			}

			@Override
			public void deleteAll() {
				view.adapterItemsDeleteAll();
			}
		};
	}

	private void createToastCallback() {
		toastCallback = text -> view.showToast(text);
	}

	private void createActionModeFinish() {
		actionModeFinish = () -> view.finishActionMode();
	}

	private void createScrollCallback() {
		scrollCallback = new ChatCallback.ScrollCallback() {
			@Override
			public void scrollListToPos(ListPosScroll listPos) {
				view.setListPos(listPos);
			}

			@Override
			public void scrollListToBottom() {
				view.setListToBottom();
			}
		};
	}

	/**
	 * The scroll listener is switched off before the items are replaced so that endless paging
	 * does not fire mid-reload; the initItems callback installs it again.
	 */
	private void reloadList(boolean showProgressBar) {
		view.disableScrollListener();
		executor.reload();
		initItems(showProgressBar);
	}

	/**
	 * Reads the contact afresh on every call, so a changed name or avatar appears on resume or
	 * after a refresh event.
	 */
	private void refreshToolbar() {
		view.setToolbarTitle(executor.getContactItem().getName());
		view.setToolbarLogo(executor.getContactItem(), executor.getCache());
	}

	public void chatReceive(Intent data){
		// The executor is also told whether the list is at the bottom at the moment the message
		// arrives.
		executor.chatReceive(data, notifyAdapterCallback, view.isListAtBottom());
	}

	public void userStatusReceive(Intent data) {
		// Presence, chat-state and group-member broadcasts all write into the same status line on
		// the view.
		executor.userStatusReceive(data, status -> view.setUserStatus(status));
	}

	public void lockReceive() {
		executor.lockReceive(notifyAdapterCallback);
	}

	public void userChatStateReceive(Intent data) {
		executor.userChatStateReceive(data, status -> view.setUserStatus(status));
	}

	public void groupUsersReceive(Intent data) {
		executor.groupUsersReceive(data, status -> view.setUserStatus(status));
	}

	public void setLockEnabled() {
		if(executor.isLock()){
			view.enableLock();
		} else{
			view.disableLock();
		}
	}

	public void initItems(boolean showProgressBar) {
		itemsLoading = true;

		// Items are set before initListPos, which scrolls through scrollCallback, and the scroll
		// listener is added only after the position is restored. The FAB stays visible while the
		// newest message is not loaded, so fabClicked can jump to it.
		executor.initItems(showProgressBar, items -> {
			view.setAdapterItems(items);
			executor.initListPos(scrollCallback);
			view.setScrollListener();
			executor.initResend(notifyAdapterCallback);
			executor.setAllMessagesRead();
			itemsLoading = false;
			view.setFabVisible(!executor.lastMessageLoaded());
			view.hideProgressBar();
		});
	}

	public void onScrollPrev(EndlessScrollListener.LoadCallback callback) {
		// The view receives the number of items inserted above, so it can keep the visible rows in
		// place.
		executor.scroll(ScrollDirection.top, callback,
				view::addOnScrollItemsTop);
	}

	public void onScrollNext(EndlessScrollListener.LoadCallback callback) {
		executor.scroll(ScrollDirection.bottom, callback,
				view::addOnScrollItemsBottom);
	}

	public void toolbarClicked() {
		executor.showUserInfo();
	}

	public void actionCryptClick(MenuItem menuItem) {
		executor.toggleCrypt(menuItem);
	}

	public void actionClearClick() {
		executor.clearHistory(notifyAdapterCallback);
	}

	public void actionInfoClick() {
		executor.showUserInfo();
	}

	public void actionReceivedFilesClick() {
		executor.showReceivedFiles();
	}

	public void actionSendFileClick() {
		executor.attachFileStart();
	}

	public void actionSilentClick(MenuItem item) {
		executor.silentClick(item);
	}

	public void actionCallClick() {
		// A false result is shown as a no-internet message; nothing else is reported.
		boolean succ = executor.callClick();

		if(!succ){
			view.showNoInternet();
		}
	}

	public void delSelected() {
		executor.delSelected(notifyAdapterCallback, actionModeFinish);
	}

	public void copySelected() {
		executor.copySelected(toastCallback, actionModeFinish);
	}

	public void sendSelected() {
		executor.sendSelected();
	}

	public ChatItem replySelected() {
		// The selected item is returned to the caller after action mode is closed, so the caller
		// can show it in the reply bar.
		ChatItem chatItem = executor.replySelected();
		view.finishActionMode();
		return chatItem;
	}

	public boolean isReplyMode() {
		return executor.isReplyMode();
	}

	public void endReplyMode() {
		executor.endReplyMode();
		view.endReplyMode();
	}

	public void saveSelected() {
		executor.saveSelected(toastCallback);
		view.finishActionMode();
	}

	public void shareSelected() {
		executor.shareSelected(toastCallback);
		view.finishActionMode();
	}

	public ChatItem modifySelected() {
		// The executor passes the chosen message back so that its text fills the input box before
		// action mode closes.
		ChatItem chatItem = executor.modifySelected(chatItem1 -> view.setChatText(chatItem1.getMessageText()));
		view.finishActionMode();
		return chatItem;
	}

	public boolean isModifyMode() {
		return executor.isModifyMode();
	}

	public void endModifyMode() {
		executor.endModifyMode();
		view.endModifyMode();
	}

	public void chatItemClick(ChatItem chatItem) {
		executor.chatItemClick(chatItem, notifyAdapterCallback, toastCallback);
	}

	public void onGroupAvatarClick(ChatItem chatItem) {
		executor.onGroupAvatarClick(chatItem);
	}

	public void onReplyLayoutClick(ChatItem chatItem) {
		executor.highLightMessage(chatItem.getReplyId(), scrollCallback, notifyAdapterCallback);
	}

	public void send(ChatItem chatItem) {
		// Only the view's bars are closed here; the executor's modify and reply flags are left
		// set, so executor.send still sees the mode in effect.
		if(executor.isModifyMode()){
			view.endModifyMode();
		}
		if(executor.isReplyMode()){
			view.endReplyMode();
		}

		executor.send(chatItem, notifyAdapterCallback, toastCallback);
	}

	public void fabClicked() {
		// Reloads with a progress bar, which brings the newest messages back into the list.
		reloadList(true);
	}

	/**
	 * Reaching the end while paging downward means the newest message is loaded. The FAB is
	 * hidden, and the flag makes a later add() append one row instead of reloading.
	 */
	public void scrollNextEof() {
		view.setFabVisible(false);
		executor.setLastMessageLoaded(true);
	}

	public void onFileStatusEvent(FileStatusEvent event) {
		executor.fileStatusEvent(event, notifyAdapterCallback);
	}

	public void onFileCompressEvent(FileCompressEvent event) {
		executor.fileCompressEvent(event, notifyAdapterCallback);
	}

	public void onChatRefreshEvent(String who) {
		// Only events whose user matches this chat's contact, as judged by compareUser, refresh
		// the toolbar.
		if(executor.compareUser(who))
			refreshToolbar();
	}

	public void sendChatState(ChatState chatState) {
		executor.sendChatState(chatState);
	}

	public void highlightMessage() {
		// Highlights the message tied to the current reply or modify mode, scrolling to it through
		// scrollCallback.
		executor.highlightCurrentModeMessage(scrollCallback, notifyAdapterCallback);
	}

}
