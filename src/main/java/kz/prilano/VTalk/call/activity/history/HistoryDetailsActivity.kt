/*
 * Shows the call history and contact details for one user. onCreate sets up the toolbar and a
 * RecyclerView backed by HistoryDetailsAdapter. It then passes the user string from the launching
 * intent to the presenter. The presenter answers through the View callbacks: setHistoryItems fills
 * the list and setContactData fills the header. The presenter must get its view before create is
 * called, and it is released in onDestroy.
 */
package kz.prilano.VTalk.call.activity.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.widget.FrameLayout
import android.widget.TextView
import com.github.salomonbrys.kodein.instance
import kz.prilano.VTalk.R
import kz.prilano.VTalk.base.BaseActivity
import kz.prilano.VTalk.core.ContactItem
import kz.prilano.VTalk.core.CustomView.CircleImageView
import kz.prilano.VTalk.core.DefaultAdapterClickListener
import kz.prilano.VTalk.repo.getContactManager
import kz.prilano.VTalk.utils.Utils
import kz.prilano.call.activity.history.HistoryDetailsAdapter
import kz.prilano.call.activity.history.HistoryDetailsPresenter
import kz.prilano.call.call.CallManager
import kz.prilano.call.model.HistoryItem

class HistoryDetailsActivity : BaseActivity(), HistoryDetailsPresenter.View {

    private val presenter by injector.instance<HistoryDetailsPresenter>()
    private val callManager by injector.instance<CallManager>()

    private lateinit var adapter: HistoryDetailsAdapter
    private lateinit var mainMenu: Menu

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.history_details)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setContentInsetsAbsolute(0, 0)

        // The view is attached before presenter.create so that callbacks fired during create can
        // reach this activity.
        presenter.setView(this)

        adapter = HistoryDetailsAdapter(object : DefaultAdapterClickListener<HistoryItem>() {
            override fun onClick(item: HistoryItem) {

            }
        })
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this@HistoryDetailsActivity)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // The user string is stored under EXTRA_USER by launch. The same value drives both the
        // presenter's data load and the call button.
        val user = intent.getStringExtra(EXTRA_USER)

        presenter.create(user)

        findViewById<FrameLayout>(R.id.backButton).setOnClickListener { onBackPressed() }
        findViewById<FrameLayout>(R.id.callButton).setOnClickListener {
            callManager.startCall(this, user)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the presenter so it stops calling back into this activity once the activity is
        // gone.
        presenter.destroy()
    }

    override fun showProgress() {

    }

    override fun hideProgress() {

    }

    override fun setHistoryItems(items: List<HistoryItem>) {
        // The list is replaced, not appended to: old items are cleared, the new ones added, and
        // the whole list redrawn.
        adapter.clearItems()
        adapter.items.addAll(items)
        adapter.notifyDataSetChanged()
    }

    override fun setContactData(name: String, phone: String, contactItem: ContactItem) {
        findViewById<TextView>(R.id.nameText).text = name
        findViewById<TextView>(R.id.phoneText).text = phone
        // Both the letter view and the round image view go to Utils.loadAvatar, together with the
        // contact manager's memory cache.
        Utils.loadAvatar(findViewById<TextView>(R.id.letter), findViewById<CircleImageView>(R.id.logo), contactItem, getContactManager(this).getmMemoryCache())
        // Asks for the options menu to be rebuilt now that contact data has arrived.
        invalidateOptionsMenu()
    }

    override fun launchSaveContact(number: String) {

    }

    override fun hideSaveMenu() {
        mainMenu.findItem(R.id.save).isVisible = false
    }

    companion object {

        private const val EXTRA_USER = "user"

        /**
         * Starts this screen for the given user, who is passed as the EXTRA_USER string.
         */
        fun launch(context: Context, user: String) {
            val intent = Intent(context, HistoryDetailsActivity::class.java)
            intent.putExtra(EXTRA_USER, user)
            context.startActivity(intent)
        }
    }
}
