/*
 * Shows the call history list. refresh loads history items off the UI thread, asks XMPPService to
 * load data for users whose contact info is empty, then fills the adapter on the UI thread. Events
 * from the event bus arrive through onEventMainThread: LoadUserEvent patches matching rows in
 * place and RefreshHistoryEvent reloads the list. The adapter's listener starts a call on a plain
 * click and opens details on a click with a view; a long press offers save or delete. Registration
 * on the bus in onCreate is paired with unregistering in onDestroy.
 */
package kz.prilano.VTalk.call.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import com.github.salomonbrys.kodein.android.appKodein
import com.github.salomonbrys.kodein.instance

import kz.prilano.VTalk.R
import kz.prilano.VTalk.base.BaseActivity
import kz.prilano.VTalk.call.activity.history.HistoryDetailsActivity
import kz.prilano.VTalk.call.repo.HistoryRepo
import kz.prilano.VTalk.core.DefaultAdapterClickListener
import kz.prilano.VTalk.core.Events.LoadUserEvent
import kz.prilano.VTalk.repo.ContactManager
import kz.prilano.VTalk.service.XMPPService
import kz.prilano.VTalk.utils.registerEventBus
import kz.prilano.VTalk.utils.unregisterEventBus
import kz.prilano.call.call.CallManager
import kz.prilano.call.call.NotificationApi
import kz.prilano.call.model.HistoryItem
import kz.prilano.call.model.events.RefreshHistoryEvent
import kz.prilano.call.utils.logd

import org.jetbrains.anko.async
import org.jetbrains.anko.uiThread

class HistoryActivity : BaseActivity() {

    private lateinit var adapter: HistoryAdapter

    /**
     * Resolved lazily from the application Kodein container on first use, not through injector.
     */
    private val callManager by lazy { appKodein().instance<CallManager>() }

    private val historyRepo by injector.instance<HistoryRepo>()

    private val contactManager by injector.instance<ContactManager>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.history)

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.title = "История звонков"
        }

        registerEventBus(this)

        adapter = HistoryAdapter(object : DefaultAdapterClickListener<HistoryItem>() {
            override fun onClick(item: HistoryItem) {
                callManager.startCall(this@HistoryActivity, item.user)
            }

            override fun onClick(item: HistoryItem, view: View?) {
                HistoryDetailsActivity.launch(this@HistoryActivity, item.user)
            }

            override fun onLongClick(item: HistoryItem, view: View) {
                val contactItem = item.contactItem
                val menu = PopupMenu(this@HistoryActivity, view)
                menu.inflate(R.menu.history_context)
                // Save shows only for contacts with visibility 2; choosing it sets visibility 1
                // both in ContactManager and on the row's cached contact item.
                menu.menu.findItem(R.id.save).isVisible = contactItem.visibility == 2
                menu.setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        R.id.save -> {
                            contactManager.setVisibility(contactItem.user, 1)
                            contactItem.visibility = 1
                        }
                        R.id.delete -> {
                            // Deletes from the repository, then from the adapter, so the row
                            // disappears without a full reload.
                            historyRepo.delete(item)
                            adapter.itemDelete(item)
                        }
                    }
                    // Returning true marks every menu click as handled, including ids not matched
                    // above.
                    true
                }
                menu.show()
            }
        })

        (findViewById(R.id.recyclerView) as RecyclerView).layoutManager = LinearLayoutManager(this)
        (findViewById(R.id.recyclerView) as RecyclerView).adapter = adapter

        refresh()

        // Opening the history dismisses the missed-call notification.
        NotificationApi.cancelNotification(this, NotificationApi.ID_CALL_MISSED)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterEventBus(this)
    }

    private fun refresh() {
        showProgress()
        // Runs on an Anko background thread; only the uiThread block touches views.
        async {
            logd("getHistoryItems")
            val items = historyRepo.getHistoryItems()

            // request user data only once per user
            val users = HashSet<String>()
            val uniqueItems = ArrayList<HistoryItem>()
            for (item in items) {
                val user = item.user
                // HashSet.add returns false for a user already seen, so for items by users a, b, a
                // only the first a item and the b item are kept, and loadUser runs at most twice.
                if (users.add(user)) {
                    uniqueItems.add(item)
                }
            }

            for (item in uniqueItems) {
                if (item.contactItem.isEmpty) {
                    XMPPService.loadUser(this@HistoryActivity, item.contactItem.user)
                }
            }

            uiThread {
                logd("getHistoryItems done")
                // All items, duplicates included, go to the adapter; deduplication only limits
                // user lookups.
                setItems(items)
                hideProgress()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.history, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.clear -> {
                // Clears the repository on the main thread, then refresh reloads the now emptied
                // list.
                historyRepo.clear()
                refresh()

                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun showProgress() {
        (findViewById(R.id.progressBar) as ProgressBar).visibility = View.VISIBLE
    }

    private fun hideProgress() {
        (findViewById(R.id.progressBar) as ProgressBar).visibility = View.GONE
    }

    private fun setItems(items: List<HistoryItem>) {
        // Replaces the adapter contents wholesale and redraws every row.
        adapter.clearItems()
        adapter.items.addAll(items)
        adapter.notifyDataSetChanged()
    }

    /**
     * Every row for the loaded user, not just the first, gets the new contact item and is redrawn,
     * which is why one request per user suffices.
     */
    fun onEventMainThread(event: LoadUserEvent) {
        val list = adapter.items
        for (item in list) {
            if (item.contactItem.user == event.contactItem.user) {
                item.contactItem = event.contactItem
                adapter.itemUpdate(item)
            }
        }
    }

    fun onEventMainThread(event: RefreshHistoryEvent) {
        refresh()
    }

    companion object {
        @JvmStatic
        fun launch(context: Context) {
            context.startActivity(Intent(context, HistoryActivity::class.java))
        }
    }
}
