/*
 * Shows the device's contacts in a searchable list and opens a chat with the contact that is
 * tapped. onCreate connects the toolbar and RecyclerView to the lazily built adapter, then refresh
 * loads the contacts on a background thread and, back on the UI thread, stores them in tmpItems as
 * the full sorted list. The search view rebuilds the adapter's items from tmpItems on each
 * keystroke and on submit. This keeps tmpItems as the unfiltered source, while adapter.items holds
 * only what is on screen.
 */
package kz.prilano.VTalk.activity.choose_contact

import android.os.Bundle
import android.support.v4.view.MenuItemCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.rockerhieu.emojicon.core.EmojiconTextView

import kz.prilano.VTalk.MyApp
import kz.prilano.VTalk.R
import kz.prilano.VTalk.activity.chatmvp.ChatActivity
import kz.prilano.VTalk.base.BaseActivity
import kz.prilano.VTalk.core.ContactItem
import kz.prilano.VTalk.core.CustomView.CircleImageView
import kz.prilano.VTalk.core.DefaultAdapterClickListener
import kz.prilano.VTalk.core.Log
import kz.prilano.VTalk.core.RecyclerViewAdapter
import kz.prilano.VTalk.repo.ActionSendRepo
import kz.prilano.VTalk.repo.getContactManager
import kz.prilano.VTalk.utils.Utils

import org.jetbrains.anko.async
import org.jetbrains.anko.uiThread

class ChooseContactActivity : BaseActivity() {
    /**
     * This is the full contact list. Only refresh's UI block replaces it, and search reads it
     * without ever changing it.
     */
    val tmpItems = ArrayList<ContactItem>()

    /**
     * Because it is lazy, the adapter is built the first time onCreate uses it. Its click listener
     * captures this activity, so it can launch the chat and then finish.
     */
    internal val adapter: SimpleContactAdapter by lazy {
        SimpleContactAdapter(
                object : DefaultAdapterClickListener<ContactItem>() {
                    override fun onClick(item: ContactItem) {
                        super.onClick(item)
                        // Pending resend items go to the chosen chat, as from the main screen's lists.
                        val actionSendRepo = MyApp.tKodein!!.instance(ActionSendRepo::class.java)
                        // resendUser is set only when the repo has pending items, so an ordinary
                        // pick opens the chat with no resend target.
                        if (!actionSendRepo.isEmpty()) actionSendRepo.resendUser = item.user
                        ChatActivity.launch(this@ChooseContactActivity, item.user)
                        // Finishing removes the chooser from the back stack, so leaving the chat
                        // does not return here.
                        finish()
                    }
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.simple_contact)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(R.string.choose_contact)
        val recyclerView = findViewById(R.id.recyclerView) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        refresh()
    }

    private fun refresh() {
        async {
            // Runs off the main thread and fills a separate list, which is then sorted and copied
            // into tmpItems on the UI thread. Until this finishes, a search finds nothing.
            val loadedItems = ArrayList<ContactItem>()
            getContactManager(this@ChooseContactActivity).syncContactItemsWithoutGroups(loadedItems)
            // Names are sorted in natural String order, which is case-sensitive: "Zed" comes
            // before "anna".
            loadedItems.sortBy { it.name }
            uiThread {
                tmpItems.clear()
                tmpItems.addAll(loadedItems)
                // The adapter's current rows are replaced with the full list, whatever was shown
                // before.
                adapter.clearItems()
                adapter.items.addAll(tmpItems)
                adapter.notifyDataSetChanged()
                Log.i(TAG, "notifyDataSetChanged " + adapter.items.size)
            }
        }
    }

    private var searchView: SearchView? = null
    private var searchItem: MenuItem? = null
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.simple_search, menu)
        // The menu must be non-null here. The simple_search resource must also give action_search
        // a SearchView action view, or the cast on the next line throws.
        searchItem = menu!!.findItem(R.id.action_search)
        searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                search(query)
                return true
            }

            // This fires on every edit, including when the field is cleared. An empty query then
            // goes through search's else branch and restores the full list.
            override fun onQueryTextChange(query: String): Boolean {
                search(query)
                return true
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Matching is a case-insensitive substring test on the name joined directly to the phone
     * number. For example, "Anna" with "7701" becomes "anna7701", so the query "na77" matches
     * across the join. An empty query shows all of tmpItems.
     */
    fun search(query: String) {
        adapter.clearItems()
        if (query.length > 0) {
            val searchItems = ArrayList<ContactItem>()
            for (i in 0..tmpItems.size - 1) {
                val item = tmpItems[i]
                if (item != null) {
                    val str = item.name + item.phoneNumber
                    if (str.toLowerCase().contains(query.toLowerCase())) {
                        searchItems.add(item)
                    }
                }
            }
            adapter.items.addAll(searchItems)
        } else {
            adapter.items.addAll(tmpItems)
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Each row reuses the conversation_item layout, with its silent icon and unread counter
     * hidden.
     */
    class SimpleContactAdapter(onAdapterClickListener: RecyclerViewAdapter.OnAdapterClickListener<ContactItem>)
        : RecyclerViewAdapter<RecyclerView.ViewHolder, ContactItem>(onAdapterClickListener) {
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder? {
            val view = LayoutInflater.from(context).inflate(R.layout.conversation_item, parent, false)
            // The holder has no fields, so every bind looks its views up again with findViewById.
            return object : RecyclerView.ViewHolder(view) {

            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val item = getAdapterItem(position)
            val view = holder!!.itemView
            (view.findViewById(R.id.silent) as ImageView).visibility = View.GONE
            (view.findViewById(R.id.counterFrame) as FrameLayout).visibility = View.GONE
            (view.findViewById(R.id.user) as EmojiconTextView).text = item.name

            (view.findViewById(R.id.status) as EmojiconTextView).text = ""
            (view.findViewById(R.id.status) as EmojiconTextView).text = item.status
            // Mode 0 hides imageView2 but keeps its space in the row. Any other mode shows it.
            if (item.mode == 0) {
                (view.findViewById(R.id.imageView2) as ImageView).visibility = View.INVISIBLE
            } else {
                (view.findViewById(R.id.imageView2) as ImageView).visibility = View.VISIBLE
            }
            // The listener is set again on every bind, so a recycled row reports the item
            // currently bound to it rather than the one it first showed.
            view.setOnClickListener { onAdapterClickListener.onClick(item) }
            // Avatars are loaded through the contact manager's shared memory cache, which all rows
            // use.
            Utils.loadAvatar(view.findViewById(R.id.letter) as TextView, view.findViewById(R.id.imageViewBitmap) as CircleImageView, item, getContactManager(view.context).getmMemoryCache())
        }


    }
}
