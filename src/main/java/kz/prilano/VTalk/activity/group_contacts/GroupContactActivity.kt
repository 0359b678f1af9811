/*
 * Lets the user pick contacts to add to an existing group, which is named by the "user" intent
 * extra. On create the group is looked up, the adapter is set up, and
 * XMPPService.getUsersFromGroup is requested while a progress bar shows. The answer arrives as a
 * GroupEvent on the main thread and fills the list with contacts that are not already in the
 * group. Tapping a row toggles its selection, the search field filters the list, and OK stores the
 * selected users in share.users before calling XMPPService.addGroupUser. A GroupEvent with any
 * other task value opens the group chat and closes this screen.
 */
package kz.prilano.VTalk.activity.group_contacts

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.MenuItemCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.view.View

import kotlinx.android.synthetic.main.group_contacts.*

import kz.prilano.VTalk.R
import kz.prilano.VTalk.activity.chatmvp.ChatActivity
import kz.prilano.VTalk.base.BaseActivity
import kz.prilano.VTalk.core.ContactItem
import kz.prilano.VTalk.core.DefaultAdapterClickListener
import kz.prilano.VTalk.core.Events.GroupEvent
import kz.prilano.VTalk.core.GroupUserItem
import kz.prilano.VTalk.repo.ContactManager
import kz.prilano.VTalk.service.XMPPService
import kz.prilano.VTalk.utils.Utils
import kz.prilano.VTalk.utils.onQueryTextChange
import kz.prilano.VTalk.utils.registerEventBus
import kz.prilano.VTalk.utils.unregisterEventBus

class GroupContactActivity : BaseActivity() {

    private lateinit var contactManager: ContactManager
    private lateinit var adapter: GroupContactAdapter
    private lateinit var searchItem: MenuItem
    private lateinit var searchView: SearchView
    private lateinit var contactItem: ContactItem
    private var progressDialog: ProgressDialog? = null
    private lateinit var groupUser: String
    /**
     * True when the group contact has userType 4; it is passed to both service requests.
     */
    private var isBroadcast: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_contacts)
        registerEventBus(this)
        contactManager = currentState.contactManager
        groupUser = intent.getStringExtra("user")
        // Everything, including the adapter, is set up only when the group is found among the
        // contacts. Otherwise the screen is closed.
        val contactItem = contactManager.getContactItem(groupUser)
        if (contactItem != null) {
            this.contactItem = contactItem
            isBroadcast = this.contactItem.userType == 4
            // A click only flips the selection flag and rebinds that row; nothing is sent until OK
            // is pressed.
            adapter = GroupContactAdapter(object : DefaultAdapterClickListener<ContactItem>() {
                override fun onClick(item: ContactItem) {
                    item.isSelected = !item.isSelected
                    adapter.itemUpdate(item)
                }
            })
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.adapter = adapter
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.title = getString(R.string.add_users)

            loadContacts()
        } else {
            finish()
        }
    }

    private fun loadContacts() {
        showProgress()
        XMPPService.getUsersFromGroup(this, groupUser, isBroadcast)
    }

    private fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progressBar.visibility = View.GONE
        hideLongProgress()
    }

    /**
     * Any previous dialog is dismissed first, so at most one is shown; hideProgress and onDestroy
     * also dismiss it.
     */
    private fun showLongProgress() {
        progressDialog?.dismiss()
        progressDialog = ProgressDialog(this)
        progressDialog?.setTitle(R.string.receiving_data)
        progressDialog?.setMessage(getString(R.string.wait))
        progressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog?.setCancelable(true)
        progressDialog?.show()
    }

    private fun hideLongProgress() {
        progressDialog?.dismiss()
    }

    fun onEventMainThread(event: GroupEvent) {
        // The progress views are hidden for every event, whatever its task.
        hideProgress()
        if (event.task == 29) {
            adapter.clearItems()
            val tmpItems = ArrayList<ContactItem>()
            // Rebuilds the candidate list from scratch: all contacts without groups, minus those
            // already listed in share.users.
            contactManager.syncContactItemsWithoutGroups(tmpItems)
            if (share.users != null && share.users?.isNotEmpty() == true) {
                val delContacts = ArrayList<ContactItem>()
                for (contactItem in tmpItems) {
                    share.users!!.filter { contactItem.user == it.user + "@" + Utils.getConnectionDomain() }
                            .forEach { delContacts.add(contactItem) }
                }
                for (contactItem in delContacts) {
                    tmpItems.remove(contactItem)
                }
            }
            // Sorted by ContactItem's natural ordering before being shown.
            tmpItems.sort()
            adapter.items.addAll(tmpItems)
            adapter.notifyDataSetChanged()
        } else {
            ChatActivity.launch(this, groupUser, false, true)
            finish()
        }
    }

    private fun search(query: String) {
        adapter.filter.filter(query)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_group_contact, menu)
        searchItem = menu.findItem(R.id.action_search)
        searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        searchView.onQueryTextChange { search(it) }
        return super.onCreateOptionsMenu(menu)
    }

    private fun save() {
        showLongProgress()
        val share = this.share
        // Selections are taken from allItems, so contacts hidden by an active search filter are
        // still included. The domain is stripped to match the form in which group members are
        // stored.
        share.users = adapter.allItems.filter { it.isSelected }.mapTo(ArrayList()) { GroupUserItem(Utils.detachDomain(it.user), false, false) }
        XMPPService.addGroupUser(this, groupUser, isBroadcast)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.ok -> {
                save()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        // Dismisses the dialog before the window goes away, and the event bus registration made in
        // onCreate is released here as well.
        hideLongProgress()
        super.onDestroy()
        unregisterEventBus(this)
    }

    companion object {

        fun launchActivity(context: Context, user: String) {
            val intent = Intent(context, GroupContactActivity::class.java)
            intent.putExtra("user", user)
            context.startActivity(intent)
        }
    }
}
