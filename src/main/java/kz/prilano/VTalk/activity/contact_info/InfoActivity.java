/*
 * Shows a contact's details screen for the id passed in the "user" extra: address-book phone and
 * email rows, avatar, status line, mute switch, and buttons for received files and the chat.
 * onCreate looks the contact up in ContactManager, wires the views and builds the list, then asks
 * XMPPService to refresh this user's data. onResume registers with EventBus and redraws the name,
 * status and avatar, and onPause unregisters. A UserRefreshedEvent for the same user reloads the
 * contact and redraws. Block and unblock send an XMPP request and store visibility 3 or 1, then
 * rebuild the menu.
 */
package kz.prilano.VTalk.activity.contact_info;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.chatmvp.ChatActivity;
import kz.prilano.VTalk.activity.file_explorer.FileExplorerActivity;
import kz.prilano.VTalk.activity.view_ava.ViewAvaActivity;
import kz.prilano.VTalk.base.BaseActivity;
import kz.prilano.VTalk.base.permissions.PermHelper;
import kz.prilano.VTalk.core.ContactItem;
import kz.prilano.VTalk.core.DefaultAdapterClickListener;
import kz.prilano.VTalk.core.Events.UserRefreshedEvent;
import kz.prilano.VTalk.core.InfoItem;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.service.XMPPService;
import kz.prilano.VTalk.utils.Utils;

public class InfoActivity extends BaseActivity implements Constants
{
    /**
     * Used both as the log tag and as the first argument of every analytics call.
     */
    String TAG = "InfoActivity";
    /**
     * Holds this activity so Intents can be built inside the anonymous PermHelper callbacks.
     */
    Activity thisActivity;
    ContactItem contactItem;
    /**
     * Raw value of the "user" extra. It is used for the lookup, the refresh requests, the files
     * path and, after Utils.detachDomain, the block requests.
     */
    String user;
    private TextView status;
    private TextView letter;
    /**
     * Stays true until the first onResume has scrolled the page to the top.
     */
    private boolean first = true;
    private ImageView imageView;
    private ContactManager contactManager;

    /**
     * Starts the screen for one contact; onCreate reads the id back from the "user" extra.
     */
    public static void launchActivity(Context context, String user)
    {
        final Intent intent = new Intent(context, InfoActivity.class);
        intent.putExtra("user", user);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Must be assigned before the lookup below, which depends on it.
        contactManager = currentState.getContactManager();

        setContentView(R.layout.info);

        thisActivity = this;
        user = getIntent().getStringExtra("user");
        contactItem = contactManager.getContactItem(user);

        // When the contact is not found, the screen closes with no views bound.
        if (contactItem == null) {
            Log.e(TAG, "contactItem null");
            finish();
        } else {

            status = findViewById(R.id.status);
            letter = findViewById(R.id.letter);

            imageView = findViewById(R.id.imageView);

            Toolbar toolbar = findViewById(R.id.toolbar);

            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);

            setViewActions();

            // Address-book entries matched by the contact's phone number.
            ArrayList<InfoItem> items = Utils.getContactData(this, contactItem.getPhoneNumber());


            // add main number
            String phone = contactItem.getPhoneNumber();
            // If the address book gives nothing, the contact's own number becomes a single type 1
            // "Main" row, so call, copy and SMS are still offered. With no number, the list stays
            // empty.
            if (items.size() == 0 && phone != null && phone.length() > 0) {

                items.add(new InfoItem(1, Utils.formatPhone(phone), "Main"));
            }

            // A row tap dials the number for type 1 and opens email with an empty subject and body
            // for type 2. Other types do nothing.
            InfoAdapter adapter = new InfoAdapter(this, new DefaultAdapterClickListener<InfoItem>() {
                @Override
                public void onClick(InfoItem infoItem) {
                    switch (infoItem.getType()) {
                        case 1: {
                            Utils.sendAnalytics(TAG, "Инфо о контакте", "Клик по номеру", "Info");
                            Utils.call(InfoActivity.this, infoItem.getData());
                            break;
                        }
                        case 2: {
                            Utils.sendAnalytics(TAG, "Инфо о контакте", "Клик по почте", "Info");
                            Utils.startEmail(InfoActivity.this, infoItem.getData(), "", "");
                        }
                    }
                }

                @Override
                public void onMenuClick(int menuItemId, final InfoItem infoItem) {
                    // Context-menu actions both work on the row's data string, whether that is a
                    // number or an address.
                    switch (menuItemId) {
                        case R.id.copy: {
                            Utils.sendAnalytics(TAG, "Инфо о контакте", "Скопировать", "PhoneList");
                            Utils.copyToClipboard(InfoActivity.this, infoItem.getData());
                            break;
                        }
                        case R.id.sms: {
                            Utils.sendAnalytics(TAG, "Инфо о контакте", "SMS", "PhoneList");
                            Utils.sendSms(InfoActivity.this, infoItem.getData());
                            break;
                        }

                    }
                }
            }, contactItem);

            adapter.itemAddArrayAtBegin(items);


            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            RecyclerView listView = findViewById(R.id.recyclerView);
            // Lets the list scroll as part of the outer NestedScrollView instead of scrolling on
            // its own.
            listView.setNestedScrollingEnabled(false);
            listView.setLayoutManager(layoutManager);
            listView.setAdapter(adapter);

            // Requests fresh data for this user. A matching UserRefreshedEvent, handled in
            // onEventMainThread, redraws the header.
            XMPPService.updateUserData(this, user);

        }
    }

    /**
     * Reads contactItem in its listeners, so it runs only on the branch where the contact was
     * found.
     */
    private void setViewActions() {

        View button = findViewById(R.id.imageView);

        button.setOnClickListener(v -> {
            Log.i(TAG, "on avatar click");

            // Only avatar types 3 and 6 open the viewer, and only after storage permission
            // succeeds. Type 6 also passes "local" = true. For any other type, a tap only logs.
            if (contactItem.getAvatarType() == 3) {
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermHelper(18) {
                    @Override
                    public void resultSuccess() {
                        Utils.sendAnalytics(TAG, "Инфо о контакте", "Аватар пользователя", "From server");
                        // Requests another data refresh before the viewer opens.
                        XMPPService.updateUserData(InfoActivity.this, user);

                        Intent intent = new Intent(thisActivity, ViewAvaActivity.class);
                        intent.putExtra("user", contactItem.getUser());
                        startActivity(intent);
                    }
                });
            }

            if (contactItem.getAvatarType() == 6) {

                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermHelper(18) {
                    @Override
                    public void resultSuccess() {
                        Utils.sendAnalytics(TAG, "Инфо о контакте", "Аватар пользователя", "Local");
                        XMPPService.updateUserData(InfoActivity.this, user);
                        Intent intent = new Intent(thisActivity, ViewAvaActivity.class);
                        intent.putExtra("user", contactItem.getUser());
                        intent.putExtra("local", true);
                        startActivity(intent);
                    }
                });
            }

        });

        button = findViewById(R.id.files_lay);

        button.setOnClickListener(v -> {

            Utils.sendAnalytics(TAG, "Инфо о контакте", "Принятые файлы", "Info");

            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermHelper(18) {
                @Override
                public void resultSuccess() {
                    Intent intent = new Intent(thisActivity, FileExplorerActivity.class);
                    // Opens the file explorer at the folder Utils.getFilePath gives for this user.
                    intent.putExtra("path", Utils.getFilePath(user));
                    startActivity(intent);
                }
            });


        });

        // The stored mute state is applied before the listener is attached, so restoring it sends
        // no analytics and writes nothing.
        button = findViewById(R.id.silent_switch);

        ((SwitchCompat) button).setChecked(contactItem.isSilent());

        ((SwitchCompat) button).setOnCheckedChangeListener((compoundButton, b) -> {

            if (b) Utils.sendAnalytics(TAG, "Инфо о контакте", "Не беспокоить", "Mute");
            else
                Utils.sendAnalytics(TAG, "Инфо о контакте", "Включить звук", "Unmute");

            // Updates both the in-memory item and the stored record, keyed by the contact's id.
            contactItem.setSilent(b);
            contactManager.setSilent(contactItem.getId(), b);
        });

        // Tapping anywhere on the row toggles the switch, which then runs the same change
        // listener.
        findViewById(R.id.silent_lay).setOnClickListener(view -> {
            SwitchCompat switchCompat_silent = findViewById(R.id.silent_switch);
            switchCompat_silent.toggle();
        });

        button = findViewById(R.id.open_button);

        button.setOnClickListener(v -> {

            Utils.sendAnalytics(TAG, "Инфо о контакте", "Открыть диалог", "Info");
            ChatActivity.Companion.launch(InfoActivity.this, contactItem.getUser(), false, true);

        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.info_menu, menu);
        // Visibility 1 shows only "block" and 3 shows only "unblock". Any other value hides both.
        menu.findItem(R.id.block).setVisible(contactItem.getVisibility() == 1);
        menu.findItem(R.id.unblock).setVisible(contactItem.getVisibility() == 3);
        return(super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }

            case R.id.block: {
                Utils.sendAnalytics(TAG, "Инфо о контакте", "Заблокировать", "Menu");
                XMPPService.blockUserRequest(this, Utils.detachDomain(user));
                // The new visibility is stored right after the request is sent, without waiting
                // for a reply. invalidateOptionsMenu makes onCreateOptionsMenu run again to choose
                // the visible item.
                contactManager.setVisibility(contactItem.getUser(), 3);
                invalidateOptionsMenu();
                break;
            }

            case R.id.unblock: {
                Utils.sendAnalytics(TAG, "Инфо о контакте", "Разблокировать", "Menu");
                XMPPService.unblockUserRequest(this, Utils.detachDomain(user));
                contactManager.setVisibility(contactItem.getUser(), 1);
                invalidateOptionsMenu();
                break;
            }

            // Unhandled items go to the base class. Handled ones fall through to return true.
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();


        // Paired with register in onResume, so events reach this screen only while it is in the
        // foreground.
        EventBus.getDefault().unregister(this);


    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        // Redraws on every resume, so changes made while the screen was hidden appear.
        updateUserInfo();
        // Jumps to the top only on the first resume. Later resumes keep the user's scroll
        // position.
        if (first) {
            NestedScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.fullScroll(NestedScrollView.FOCUS_UP);
            scrollView.smoothScrollTo(0, 0);
            first = false;
        }


    }

    @Override
    protected void onDestroy() {

        // Detaching the adapter makes the RecyclerView drop its reference to it. The adapter's
        // click listener refers to this activity.
        RecyclerView listView = findViewById(R.id.recyclerView);
        listView.setAdapter(null);
        super.onDestroy();
    }

    /**
     * The status text and its header are both hidden when the status is null or empty, and both
     * shown otherwise. The avatar is loaded with ContactManager's memory cache.
     */
    private void updateUserInfo(){

        ((CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar)).setTitle(contactItem.getName());

        TextView status_header = findViewById(R.id.status_header);
        if (contactItem.getStatus() != null && contactItem.getStatus().length() > 0) {
            status.setVisibility(View.VISIBLE);
            status_header.setVisibility(View.VISIBLE);
            status.setText(contactItem.getStatus());
        } else {
            status.setVisibility(View.GONE);
            status_header.setVisibility(View.GONE);
        }


        Utils.loadAvatar(letter, imageView, contactItem, contactManager.getmMemoryCache());
    }

    /**
     * EventBus delivers this on the main thread. Events for other users are ignored. If the
     * reloaded contact is null, only an error is logged and nothing is redrawn.
     */
    public void onEventMainThread(UserRefreshedEvent event) {
        if (event.user.equals(contactItem.getUser())) {
            contactItem = contactManager.getContactItem(event.user);

            if (contactItem == null) {
                Log.e(TAG, "contactItem null");
            } else {
                updateUserInfo();
            }
        }
    }

}
