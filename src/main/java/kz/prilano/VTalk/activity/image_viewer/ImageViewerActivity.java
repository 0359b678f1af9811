/*
 * Shows a chat's media in a swipeable pager. It starts on the one item passed in the intent, then
 * replaces the list with all media for the conversation whose file still exists on the device.
 * onCreate seeds the adapter with the opened item and starts refresh, which loads in the
 * background and applies its result on the main thread while keeping the same item selected. The
 * field chatItem tracks the page on screen: the page listener, refresh and saved state update it,
 * and the share and open-external actions use it. Taps from pages come back through imageClick and
 * toggle the system bars and the action bar.
 */
package kz.prilano.VTalk.activity.image_viewer;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.base.BaseActivity;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.DefaultOnPageChangeListener;
import kz.prilano.VTalk.utils.Utils;

public class ImageViewerActivity extends BaseActivity implements IImageViewer {

    private ImageViewerAdapter adapter;
    private ViewPager viewPager;
    private ChatItem chatItem;
    private int userId;

    /**
     * Starts the viewer on one item, with userId naming the conversation that refresh loads later.
     * The item goes in as a Serializable extra.
     */
    public static void launchActivity(Context context, ChatItem chatItem, int userId) {
        context.startActivity(new Intent(context, ImageViewerActivity.class)
                .putExtra("chatItem", chatItem)
                .putExtra("userId", userId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);
        chatItem = (ChatItem) getIntent().getSerializableExtra("chatItem");
        userId = getIntent().getIntExtra("userId", 0);
        // A saved item wins over the intent's, so after recreation the viewer reopens on the last
        // viewed page rather than the one it was launched with.
        if (savedInstanceState != null) chatItem = (ChatItem) savedInstanceState.getSerializable("chatItem");

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setOffscreenPageLimit(1);
        adapter = new ImageViewerAdapter(getSupportFragmentManager());
        // Seeding with the opened item lets the pager show it at once, before refresh replaces the
        // list.
        adapter.getItems().add(chatItem);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new DefaultOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Keeping chatItem in step with the page makes share, open-external and saved
                // state refer to what is on screen; the title number is 1-based.
                chatItem = adapter.getItems().get(position);
                setToolbarTitle(position + 1);
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        // preferences comes from BaseActivity; a screenBrightness of 1F sets full brightness for
        // this window.
        if (preferences.isDynamicLight()) {
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            layout.screenBrightness = 1F;
            getWindow().setAttributes(layout);
        }
        if (Build.VERSION.SDK_INT == 19) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // Each call flips the bar flags, so this first call moves the window from its initial bar
        // state to the opposite one.
        toggleHideyBar();
        refresh();
    }

    private void refresh() {
        new AsyncTask<Object, Object, ArrayList<ChatItem>>() {
            @Override
            protected ArrayList<ChatItem> doInBackground(Object[] params) {
                // Runs off the main thread: loads the media between userId and the connected user,
                // then drops every item whose local file is missing.
                ArrayList<ChatItem> tmpItems = currentState.getDataHelper().getMessagesMedia(userId, currentState.getContactManager().getConnectionUserId());
                ArrayList<ChatItem> remItems = new ArrayList<>();
                // Skip media whose file is not present on the device
                for (ChatItem chatItem : tmpItems) {
                    String fileName = Utils.getFileName(ImageViewerActivity.this, chatItem);
                    File file = new File(fileName);
                    if (!file.exists()) remItems.add(chatItem);
                }
                // Removal runs after the loop, because removing from tmpItems while iterating it
                // would throw ConcurrentModificationException.
                for (ChatItem chatItem : remItems) tmpItems.remove(chatItem);
                return tmpItems;
            }

            @Override
            protected void onPostExecute(ArrayList<ChatItem> result) {
                super.onPostExecute(result);
                try {
                    // pos stays 0 if the current item is not in the result, so the pager then
                    // opens on the first item. Example: with 5 results and the current id at index
                    // 2, pos is 2 and the title shows 3 with a count of 5.
                    int pos = 0;
                    for (ChatItem item : result) if (item.getId() == chatItem.getId()) {
                        pos = result.indexOf(item);
                        break;
                    }
                    adapter.getItems().clear();
                    adapter.getItems().addAll(result);
                    // notifyDataSetChanged must follow the list change, and because the adapter
                    // returns POSITION_NONE every page is rebuilt from the new list.
                    adapter.notifyDataSetChanged();
                    // false jumps straight to the page without the scroll animation.
                    viewPager.setCurrentItem(pos, false);
                    // With an empty result there is no item to take, so chatItem keeps its
                    // previous value.
                    if (!result.isEmpty()) chatItem = result.get(pos);
                    setToolbarTitle(pos + 1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * XOR flips the hide-navigation, fullscreen and immersive-sticky flags, each only on API
     * levels that define it, then shows the action bar if hidden or hides it if shown. Below
     * Honeycomb nothing changes. The assert only runs when assertions are enabled.
     */
    @SuppressWarnings("ResourceType")
    public void toggleHideyBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int newUiOptions = getWindow().getDecorView().getSystemUiVisibility();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
            ActionBar actionBar = getSupportActionBar();
            assert actionBar != null;
            if (actionBar.isShowing()) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }

    /**
     * Takes a 1-based position and shows it, the R.string.of text and the adapter count, so call
     * it after the adapter list is set.
     */
    private void setToolbarTitle(int pos) {
        getSupportActionBar().setTitle(String.valueOf(pos) + " " + getString(R.string.of) + " " + adapter.getCount());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can reopen on the page last viewed.
        outState.putSerializable("chatItem", chatItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_viewer_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.share:
                // Both actions use the current page's item held in chatItem.
                Utils.shareChatItem(this, chatItem);
                break;
            case R.id.external:
                Utils.openChatFileExternal(chatItem, this);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void imageClick() {
        toggleHideyBar();
    }
}
