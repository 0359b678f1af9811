/*
 * Shows the details screen of a group or broadcast list: a collapsing header with avatar and name,
 * the member list in a RecyclerView through GroupInfoAdapter, and an options menu chosen by the
 * group's userType. onCreate loads the group's ContactItem from contactManager by the "user"
 * extra, asks XMPPService for the members and shows a spinner. The reply arrives as a local
 * broadcast, which groupReceive turns into adapter rows read from share.users. It then starts a
 * ping timer whose results come back as GroupUserStatusEvent through EventBus and fill each row's
 * status. The receiver and EventBus are attached only between onResume and onPause, so onResume
 * asks for the member list again after every pause.
 */
package kz.prilano.VTalk.activity.group_info

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.ContactsContract
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import de.greenrobot.event.EventBus

import es.dmoral.toasty.Toasty

import java.util.ArrayList
import java.util.Collections

import kz.prilano.VTalk.Constants
import kz.prilano.VTalk.R
import kz.prilano.VTalk.Tabs
import kz.prilano.VTalk.activity.chatmvp.ChatActivity
import kz.prilano.VTalk.activity.contact_info.InfoActivity
import kz.prilano.VTalk.activity.edit_group_profile.EditGroupProfileActivity
import kz.prilano.VTalk.activity.group_contacts.GroupContactActivity
import kz.prilano.VTalk.activity.main.MainActivity
import kz.prilano.VTalk.activity.view_ava.ViewAvaActivity
import kz.prilano.VTalk.base.BaseActivity
import kz.prilano.VTalk.base.permissions.PermHelper
import kz.prilano.VTalk.core.ContactItem
import kz.prilano.VTalk.core.CustomView.CircleImageView
import kz.prilano.VTalk.core.DefaultAdapterClickListener
import kz.prilano.VTalk.core.Events.ContactModifiedEvent
import kz.prilano.VTalk.core.Events.GroupModifyEvent
import kz.prilano.VTalk.core.Events.GroupUserStatusEvent
import kz.prilano.VTalk.core.GroupUserItem
import kz.prilano.VTalk.repo.contactManager
import kz.prilano.VTalk.service.XMPPService
import kz.prilano.VTalk.utils.Utils

/**
 * Member actions tapped in the adapter rows go to onMenuItemSelected; menu actions about the group
 * itself go to onOptionsItemSelected.
 */
class GroupInfoActivity : BaseActivity(), Constants {

    /**
     * Holds the member rows: groupReceive clears and refills items, while status events and member
     * actions rebind single rows.
     */
    private lateinit var adapter: GroupInfoAdapter

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so group replies
     * are handled only while the screen is in front.
     */
    private var groupReceiver: BroadcastReceiver? = null

    /**
     * The group's own entry. Its userType decides the menu, the FAB and the admin header, and
     * leaving the group changes it in place.
     */
    private lateinit var contactItem: ContactItem
    /**
     * Key for every XMPPService call here and for matching ContactModifiedEvent.
     */
    private lateinit var groupUser: String

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_info)

        findViewById<Toolbar>(R.id.toolbar).title = ""
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)

        groupUser = intent.getStringExtra("user")
        // The group must already be known to contactManager; otherwise the !! throws and the
        // screen does not open.
        contactItem = contactManager.getContactItem(groupUser)!!

        // Row menu taps are passed on with the member they belong to.
        adapter = GroupInfoAdapter(contactItem, object : DefaultAdapterClickListener<ContactItem>() {
            override fun onMenuClick(menuId: Int, item: ContactItem) {
                onMenuItemSelected(menuId, item)
            }
        })
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // With no change duration, a row rebound by itemUpdate for a status change is redrawn at
        // once instead of cross-fading.
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator.changeDuration = 0

        // When avatarType is 3, the full avatar opens after the storage permission is granted;
        // otherwise the tap opens the editor only if canEdit() holds and avatarType is 5.
        findViewById<CircleImageView>(R.id.get_avatar).setOnClickListener { view ->
            if (contactItem.avatarType == 3) {
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, object : PermHelper(18) {
                    override fun resultSuccess() {
                        Utils.sendAnalytics(this@GroupInfoActivity.TAG, "Инфо о Группе",
                                "Аватар", "GroupInfo")
                        launchViewAvatar()
                    }
                })
            } else { if (canEdit() && contactItem.avatarType == 5 ) launchEditGroup() }

        }

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { view ->
            launchEditGroup()
        }


        // Forwards every received intent to groupReceive, which reads the "task" extra to decide
        // what to do.
        groupReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, receiveIntent: Intent) {
                groupReceive(receiveIntent)

            }
        }
        // Sent before the spinner is shown; the spinner is dismissed when groupReceive handles the
        // reply.
        XMPPService.getUsersFromGroup(this, groupUser, false)

        setUserTypeData()

        showProgress()
    }

    /**
     * Passes the group's user under the same "user" key this screen reads.
     */
    fun launchViewAvatar() {
        val intent = Intent(this@GroupInfoActivity, ViewAvaActivity::class.java)
        intent.putExtra("user", contactItem.user)
        startActivity(intent)
    }

    fun launchEditGroup() {
        // Also passes whether this is a broadcast list (userType 4).
        EditGroupProfileActivity.launchModify(this, groupUser, isBroadcast())
    }

    /**
     * Created lazily on first use and then reused by every showProgress call.
     */
    private var progressDialog: ProgressDialog? = null

    private fun showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this)
            progressDialog?.setMessage(getString(R.string.wait))
            progressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog?.setCancelable(true)
        }
        progressDialog?.show()
    }

    private fun hideProgress() {
        // Does nothing when the dialog was never created. groupReceive calls it for every intent
        // it receives, whatever the task.
        if (progressDialog != null) progressDialog?.dismiss()
    }

    override fun onDestroy() {
        // Dismissing the dialog before the activity goes away keeps the dialog's window from being
        // leaked while it is still showing.
        hideProgress()
        super.onDestroy()
    }

    /**
     * Set in onPause, so the first onResume after onCreate does not send a second member request.
     */
    private var wasPaused = false

    private fun isBroadcast(): Boolean {
        // userType 4 marks a broadcast list here and userType 3 marks an admin.
        return  contactItem.userType == 4
    }

    private fun isAdmin(): Boolean {
        return  contactItem.userType == 3
    }

    fun canEdit(): Boolean {
        // For example, userType 2 gives false, so the FAB is removed and the avatar tap does not
        // open the editor.
        return isAdmin() || isBroadcast()
    }

    /**
     * Runs from onCreate and again after leaving the group, so it only hides or fills views and
     * never shows the FAB back.
     */
    private fun setUserTypeData() {

        if (isBroadcast()) {
            findViewById<TextView>(R.id.admin).visibility = View.GONE
            findViewById<TextView>(R.id.admin_header).visibility = View.GONE
        }

        if (isAdmin()) {
            findViewById<TextView>(R.id.admin).text = contactManager.getUserName(contactManager.connectionUserId)
        }

        if (!canEdit()) {
            // The behavior and anchor are cleared before hiding the FAB, so CoordinatorLayout no
            // longer places it by the anchor and the hidden state stays in effect.
            val params = findViewById<FloatingActionButton>(R.id.fab).layoutParams
            val p = params as CoordinatorLayout.LayoutParams
            p.behavior = null
            p.anchorId = View.NO_ID
            findViewById<FloatingActionButton>(R.id.fab).layoutParams = p
            findViewById<FloatingActionButton>(R.id.fab).visibility = View.GONE
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.group_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Every role item is hidden first, so each pass of onPrepareOptionsMenu shows only the items
     * for the current userType.
     */
    private fun hideAllMenu(menu: Menu) {
        menu.findItem(R.id.add).isVisible = false
        menu.findItem(R.id.del_group_from_list).isVisible = false
        menu.findItem(R.id.del_broadcast).isVisible = false
        menu.findItem(R.id.left).isVisible = false
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        hideAllMenu(menu)
        // 2 shows leave, 3 shows leave and add, 4 shows delete broadcast, and 5 shows remove from
        // list. Any other value leaves all four hidden.
        when (contactItem.userType) {
            2 -> { // Участник группы
                    menu.findItem(R.id.left).isVisible = true
            }
            3 -> { // Владелец группы
                menu.findItem(R.id.left).isVisible = true
                menu.findItem(R.id.add).isVisible = true
            }
            4 -> menu.findItem(R.id.del_broadcast).isVisible = true
            5 -> menu.findItem(R.id.del_group_from_list).isVisible = true
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.left -> {
                Utils.sendAnalytics(TAG, "Инфо о Группе",
                        "Покинуть группу", "GroupInfo")
                // After confirmation the leave request is sent and userType is set to 5 locally.
                // The menu and FAB are refreshed, and the group chat is then opened in place of
                // this screen.
                Utils.showMessageDialog(getString(R.string.left_group_confirm), this,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                XMPPService.deleteGroupSelf(this@GroupInfoActivity, groupUser, false)
                                contactItem.userType = 5
                                invalidateOptionsMenu()
                                setUserTypeData()
                                Toasty.success(this@GroupInfoActivity,
                                        "Вы покинули группу").show()
                                ChatActivity.launch(this@GroupInfoActivity, contactItem.user, false, true)
                                finish()
                            }
                        })
                true
            }
            R.id.del_broadcast -> {
                Utils.sendAnalytics(TAG, "Инфо о Группе",
                        "Удалить рассылку", "Админ")
                Utils.showMessageDialog(getString(R.string.del_broadcast_confirm), this,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                // The local contact is removed before the server delete is
                                // requested, and then the broadcast tab is opened.
                                contactManager.delContact(contactItem.id)
                                XMPPService.deleteGroup(this@GroupInfoActivity, groupUser, true)
                                MainActivity.launchActivity(this@GroupInfoActivity, Tabs.broadcast)
                            }
                        })
                true
            }
            R.id.add -> {
                Utils.sendAnalytics(TAG, "Инфо о Группе",
                        "Добавить пользователя", "Админ")

                GroupContactActivity.launchActivity(this@GroupInfoActivity, groupUser)
                true
            }
            R.id.del_group_from_list -> {
                Utils.sendAnalytics(TAG, "Инфо о Группе",
                        "Удалить группу из списка", "Админ")
                // Only the local entry is removed, with no confirmation and no XMPPService call.
                contactManager.delContact(contactItem.id)
                MainActivity.launchActivity(this, Tabs.group)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    override fun onResume() {
        super.onResume()
        // The receiver and EventBus are registered before any new request, so the reply can be
        // handled.
        Utils.registerReceiver(this, groupReceiver, "kz.prilano.VTalk.onReceiveGroup")
        EventBus.getDefault().register(this)
        if (wasPaused) {
            wasPaused = false
            XMPPService.getUsersFromGroup(this, groupUser, false)
        }
        // Avatar and title are reloaded on every resume so that changes made in the editor show
        // when the user returns.
        Utils.loadAvatar(findViewById(R.id.letter), findViewById(R.id.get_avatar),
                contactItem, currentState.contactManager.getmMemoryCache())

        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title = contactItem.name
    }


    override fun onPause() {
        super.onPause()
        // After this point, replies and status events are no longer handled until the next
        // onResume.
        Utils.unregisterReceiver(this, groupReceiver)
        EventBus.getDefault().unregister(this)

        // Pinging stops while the screen is hidden. onResume requests a new member list, which
        // starts it again.
        XMPPService.stopGroupPingTimer(this)
        wasPaused = true
    }

    /**
     * The contactItem parameter hides the field: in this method it is the tapped member, not the
     * group.
     */
    private fun onMenuItemSelected(menuId: Int, contactItem: ContactItem) {
        when (menuId) {
            R.id.info -> {
                Utils.sendAnalytics(TAG, "Инфо о Группе",
                        "Инфо о пользователе", "GroupInfo")
                startActivity(Intent(this, InfoActivity::class.java).putExtra("user", contactItem.user))
            }
            R.id.save -> {
                Utils.sendAnalytics(TAG, "Инфо о Группе",
                        "Сохранить", "GroupInfo")
                // The phonebook lookup runs off the main thread, and the contact is then added,
                // with a prompt first if the number already exists.
                CheckContactAsync(this, contactItem).execute(contactItem.phoneNumber)
            }
            R.id.call -> {
                Utils.sendAnalytics(TAG, "Инфо о Группе",
                        "Позвонить", "GroupInfo")
                Utils.call(this, Utils.formatPhone(contactItem.phoneNumber))
            }
            R.id.write -> {
                Utils.sendAnalytics(TAG, "Инфо о Группе",
                        "Открыть диалог", "GroupInfo")
                ChatActivity.launch(this, contactItem.user)
            }
            R.id.save_internal -> {
                Utils.sendAnalytics(TAG, "Инфо о Группе",
                        "Сохранить", "GroupInfo")
                Toast.makeText(this, "save_internal", Toast.LENGTH_SHORT).show()
                CheckContactAsync(this, contactItem).execute(contactItem.phoneNumber)
            }
            R.id.delete_user -> {
                Utils.sendAnalytics(TAG, "Инфо о Группе",
                        "Удалить пользователя", "Админ")
                Utils.showMessageDialog(getString(R.string.del_contact_confirm), this,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                // The target member reaches XMPPService only through share.users,
                                // a one-item list. share.users must therefore be set before
                                // deleteGroupUser, which receives just the group. The row is
                                // removed locally without waiting for a reply.
                                val users: ArrayList<GroupUserItem> = ArrayList()
                                users.add(GroupUserItem(Utils.detachDomain(contactItem.user),
                                        contactItem.isAdmin, false))
                                share.users = users
                                XMPPService.deleteGroupUser(this@GroupInfoActivity,
                                        groupUser, isBroadcast())
                                adapter.itemDelete(contactItem)
                            }
                        })
            }
            R.id.make_admin -> {
                Utils.sendAnalytics(TAG, "Инфо о Группе",
                        "Сделать админом", "GroupInfo")
                // This uses the same share.users hand-off. GroupUserItem gets the flag as it was
                // before the toggle, the matching set or unset request is sent, and the local flag
                // is flipped and the row rebound.
                val users: ArrayList<GroupUserItem> = ArrayList()
                users.add(GroupUserItem(Utils.detachDomain(contactItem.user),
                        contactItem.isAdmin, false))
                share.users = users
                if (contactItem.isAdmin) {
                    XMPPService.unsetUserAdmin(this, groupUser, isBroadcast())
                    contactItem.isAdmin = false
                } else {
                    XMPPService.setUserAdmin(this, groupUser, isBroadcast())
                    contactItem.isAdmin = true
                }
                adapter.itemUpdate(contactItem)
            }
        }
    }


    /**
     * The spinner is hidden for any task, but only task 29 rebuilds the list.
     */
    private fun groupReceive(revIntent: Intent) {
        hideProgress()
        val task = revIntent.getIntExtra("task", 0)
        when (task) {
            29 -> {
                adapter.clearItems()
                var adminPosition = 0
                // When share.users is null, the list stays empty, nothing is swapped and the ping
                // timer starts with no jids.
                share.users?.forEach { groupUserItem ->
                    // a broadcast list does not show the current user
                    if (isBroadcast() && contactManager.getUserId(Utils.attachDomain(groupUserItem.user)) == contactManager.connectionUserId) {
                        return@forEach
                    }
                    lateinit var contactItem: ContactItem
                    // The current user is matched by login and looked up by connectionUserId;
                    // other members are looked up by the full address built with attachDomain.
                    if (groupUserItem.user == preferences.connectionLogin) {
                        contactItem = ContactItem(contactManager.
                                getContactItem(contactManager.connectionUserId))
                    } else {
                        contactItem = ContactItem(contactManager.getContactItem(Utils.attachDomain(groupUserItem.user)))
                    }
                    contactItem.isAdmin = groupUserItem.isAdmin
                    // The admin's name goes into the header, and adminPosition records the index
                    // the row is about to get. When several members are admins, the last one wins.
                    if (contactItem.isAdmin) {
                        findViewById<TextView>(R.id.admin).text = contactItem.name
                        adminPosition = adapter.items.size
                    }
                    contactItem.status = ""
                    adapter.items.add(contactItem)
                }
                if (!adapter.items.isEmpty() && !isBroadcast()) {
                    // Moves the admin to the top row. For example, an admin at index 3 swaps with
                    // index 0, and the former first member moves to index 3. With no admin,
                    // adminPosition stays 0 and nothing moves. Broadcast lists keep the received
                    // order.
                    Collections.swap(adapter.items, 0, adminPosition)
                }
                adapter.notifyDataSetChanged()
                // The jids are collected after the swap, so the ping timer gets every row that is
                // shown, in display order.
                val jids = arrayListOf<String>()
                adapter.items.forEach { contactItem ->
                    jids.add(contactItem.user)
                }
                XMPPService.startGroupPingTimer(this, jids)
            }
        }
    }

    fun onEventMainThread(event: GroupUserStatusEvent) {
        // A successful ping shows online. Otherwise a lastActivity above 0 shows "was" plus the
        // formatted time, and 0 or less shows offline.
        val status = if (event.succ) getString(R.string.online) else {
            val timeLastActive = event.lastActivity
            if (timeLastActive > 0) getString(R.string.was) + " " +
                    Utils.getLastActivityString(this, timeLastActive) else
                getString(R.string.offline)
        }
        for (i in 0..adapter.items.size-1) {
            var contactItem = adapter.items[i]
            // Only the first row with a matching user is updated.
            if (event.user == contactItem.user) {
                contactItem.status = status
                adapter.itemUpdate(contactItem)
                break
            }
        }

    }

    fun onEventMainThread(event: GroupModifyEvent) {
        // Refreshes from the contactItem field rather than reading contactManager again.
        Utils.loadAvatar(findViewById(R.id.letter), findViewById(R.id.get_avatar),
                contactItem, currentState.contactManager.getmMemoryCache())
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title = contactItem.name
    }

    fun onEventMainThread(eventModified: ContactModifiedEvent) {
       if (eventModified.user == groupUser) {
            // When the admin flag for this group no longer matches userType 3, recreate() runs
            // onCreate again, which rebuilds the menu, the FAB and the list for the new role.
            if (eventModified.isAdmin != isAdmin()) recreate()
        }
    }

    /**
     * doInBackground checks the phonebook and turns any exception into false, which means the
     * contact is added without asking. onPostExecute runs on the main thread and asks for
     * confirmation only when the number is already present.
     */
    inner class CheckContactAsync(val context: Activity, val cContactItem: ContactItem)
        : AsyncTask<String, Void, Boolean>() {
        override fun doInBackground(vararg params: String): Boolean? {
            return try {
                contactExists(context, params[0])
            } catch (e:Exception) {
                e.printStackTrace()
                false
            }
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            if (result!!) {
                Utils.showMessageDialog(this@GroupInfoActivity.getString(R.string.contact_exists_dialog), context,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            Utils.addContactToPhonebook(context, cContactItem.name, cContactItem.phoneNumber)
                        }
                    }
                )
            } else {
                Utils.addContactToPhonebook(context, cContactItem.name, cContactItem.phoneNumber)
            }
        }

        /**
         * The PhoneLookup filter URI matches the given number, and any returned row counts as a
         * match. The cursor is closed in finally on both paths.
         */
        fun contactExists(context: Context, number: String): Boolean {
            val lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number))
            val mPRequest = arrayOf(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER,
                    ContactsContract.PhoneLookup.DISPLAY_NAME)
            val cur = context.contentResolver.query(lookupUri, mPRequest, null, null, null)
            try {
                if (cur!!.moveToFirst()) {
                    return true
                }
            } finally {
                cur?.close()
            }
            return false;
        }
    }

    companion object {
        /**
         * onCreate reads the "user" extra and needs it to name a contact that contactManager
         * knows.
         */
        fun launchActivity(context: Context, user: String) {
            val intent = Intent(context, GroupInfoActivity::class.java)
            intent.putExtra("user", user)
            context.startActivity(intent)
        }
    }

}
