/*
 * Hosts the tabbed main screen: a ViewPager of fragments fed by MainAdapter, a sliding tab strip
 * with counters, a search action view and the options menu. MainPresenter does the deciding. The
 * activity hands itself to the presenter as its View on each create or new intent, and the
 * presenter calls back to fill the tabs, set counters, show dialogs and panels, or navigate. The
 * adapter exists only after the presenter calls setItems, so every member that reads adapter or
 * currentFragment depends on that call having happened. Tab switches, back presses and search are
 * passed to the visible fragment through OnTabShowListener, OnBackPressedListener and
 * ListRefreshableChange.
 */
package kz.prilano.VTalk.activity.main

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.MenuItemCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import com.github.salomonbrys.kodein.instance

import de.greenrobot.event.EventBus

import kz.prilano.VTalk.R
import kz.prilano.VTalk.Tabs
import kz.prilano.VTalk.activity.about.AboutActivity
import kz.prilano.VTalk.activity.chatmvp.ChatActivity
import kz.prilano.VTalk.activity.feedback.FeedbackActivity
import kz.prilano.VTalk.activity.main.search.SearchContainer
import kz.prilano.VTalk.activity.main.search.SearchTextProvider
import kz.prilano.VTalk.activity.profile.ProfileActivity
import kz.prilano.VTalk.activity.registration.RegActivity
import kz.prilano.VTalk.activity.status.StatusActivity
import kz.prilano.VTalk.base.BaseActivity
import kz.prilano.VTalk.call.activity.HistoryActivity
import kz.prilano.VTalk.core.CustomView.SlidingTab.MainSlidingTabLayout
import kz.prilano.VTalk.core.CustomView.SlidingTab.SlidingTabLayout
import kz.prilano.VTalk.core.CustomView.SlidingTab.SlidingTabsProvider
import kz.prilano.VTalk.core.DefaultOnPageChangeListener
import kz.prilano.VTalk.core.ListRefreshableChange
import kz.prilano.VTalk.core.Log
import kz.prilano.VTalk.core.OnBackPressedListener
import kz.prilano.VTalk.core.OnTabShowListener
import kz.prilano.VTalk.core.RefreshCounterListener
import kz.prilano.VTalk.utils.IntentUtils
import kz.prilano.VTalk.utils.test
import kz.prilano.VTalk.utils.Utils
import kz.prilano.appeal.api.AlarmApi
import kz.prilano.call.utils.logd

/**
 * Главная Activity
 */
class MainActivity : BaseActivity(), MainPresenter.View, RefreshCounterListener, SlidingTabsProvider, SearchTextProvider, MainResultCallback {
    /**
     * Assigned only in setItems; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: MainAdapter
    /**
     * Set when onCreate closes a duplicate launcher instance, so onDestroy skips tearing down a
     * pager and presenter that were never set up.
     */
    private var finishedOnStart : Boolean = false
    /**
     * Filled in onCreateOptionsMenu and null until the menu is built, which is why hideSearch and
     * getSearchText check for null.
     */
    private var searchItem : MenuItem? = null
    private var searchView : SearchView? = null

    /**
     * Resolved lazily from the Kodein injector on first access.
     */
    private val presenter : MainPresenter by injector.instance()

    override fun onCreate(savedInstanceState : Bundle?) {
        // The theme must be set before super.onCreate so inflated views pick it up.
        setTheme(R.style.VTalkTheme)
        super<BaseActivity>.onCreate(savedInstanceState)

        // A launcher start (ACTION_MAIN) in an instance that is not its task's root closes itself
        // at once, so the task already running is shown instead of a second main screen.
        if (!isTaskRoot() && getIntent().getAction() != null && getIntent().getAction() == Intent.ACTION_MAIN) {
            Log.i(TAG, "onCreate !isTaskRoot, exit")
            finishedOnStart = true
            finish()
            return
        }

        logd(this, "onCreate")
        // The view is attached before createInterrupt so the presenter can already call back into
        // the activity.
        presenter.view = this
        // When the presenter consumes the intent, no layout is set and none of the setup below
        // runs.
        if(presenter.createInterrupt(getIntent())) return

        setContentView(R.layout.tab_activity)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val viewPager: ViewPager = findViewById(R.id.viewPager) as ViewPager
        // Keeps up to five pages on each side of the current one alive, so fragments are not
        // rebuilt when switching tabs.
        viewPager.setOffscreenPageLimit(5)
        val slidingTabLay: MainSlidingTabLayout = findViewById(R.id.slidingTabLayout) as MainSlidingTabLayout
        slidingTabLay.setDistributeEvenly(true)
        slidingTabLay.setCustomTabColorizer(object : SlidingTabLayout.TabColorizer {
            override fun getIndicatorColor(position: Int): Int {
                return Color.WHITE
            }
        })
        // At SCROLL_STATE_IDLE, search is closed, the keyboard hidden and the page now shown gets
        // onTabShow. Any other scroll state sends onTabHide to the current fragment.
        slidingTabLay.setOnPageChangeListener(object : DefaultOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                super<DefaultOnPageChangeListener>.onPageScrollStateChanged(state)
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    hideSearch()
                    Utils.hideKeyboard(this@MainActivity)

                    val activeFragment = currentFragment
                    if (activeFragment is OnTabShowListener) {
                        activeFragment.onTabShow()
                    }
                } else {
                    val activeFragment = currentFragment
                    if (activeFragment is OnTabShowListener) {
                        activeFragment.onTabHide()
                    }
                }
            }
        })

        val resendButton: ImageView = findViewById(R.id.resendButton) as ImageView
        resendButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                presenter.closeResend()
            }
        })

        // false marks a first creation; onNewIntent passes true.
        presenter.create(getIntent(), false)
    }

    /**
     * Reached when getLaunchIntent's SINGLE_TOP/CLEAR_TOP flags reuse this instance. setIntent
     * makes getIntent in setItems read the new extras.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if(intent == null) return

        logd(this, "onNewIntent")
        setIntent(intent)
        presenter.view = this
        presenter.create(intent, true)
    }

    override fun onDestroy() {
        if (!finishedOnStart) {
            // The adapter is detached from the pager before the presenter is destroyed.
            findViewById<View>(R.id.viewPager)?.let { (it as ViewPager).setAdapter(null) }
            presenter.destroy()
        }
        super<BaseActivity>.onDestroy()
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
    	getMenuInflater().inflate(R.menu.main_menu, menu)
        menu.let {
            // The test item is always hidden, so its menu branch is reached only if the item is
            // shown elsewhere.
            it.findItem(R.id.test).setVisible(false)

            searchItem = it.findItem(R.id.action_search)
            searchView = MenuItemCompat.getActionView(searchItem) as SearchView
            searchView?.let {
                it.setOnQueryTextListener (object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String): Boolean {
                        // Queries go to the SearchContainer when the layout has one. Returning
                        // false leaves SearchView to its default handling.
                        return if (findViewById<View>(R.id.searchContainer) != null) {
                            (findViewById(R.id.searchContainer) as SearchContainer).onQueryTextSubmit(query)
                        } else {
                            false
                        }
                    }

                    override fun onQueryTextChange(searchQuery: String): Boolean {
                        return if (findViewById<View>(R.id.searchContainer) != null) {
                            (findViewById(R.id.searchContainer) as SearchContainer).onQueryTextChange(searchQuery)
                        } else {
                            false
                        }
                    }
                })
            }
            // Expanding or collapsing the search item also shows or hides the SearchContainer.
            MenuItemCompat.setOnActionExpandListener(searchItem, object : MenuItemCompat.OnActionExpandListener {
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    // On collapse, the container is hidden and the current fragment's list is
                    // reloaded through refreshData(true, false).
                    findViewById<View>(R.id.searchContainer).let {
                        (it as SearchContainer).visibility = View.GONE
                        val fragment = currentFragment
                        if (fragment is ListRefreshableChange) {
                            fragment.refreshData(true, false)
                        }
                    }
                    return true
                }

                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    // On expand, the container is told which tab is open (from the pager's current
                    // position), made visible and has its contacts refreshed.
                    findViewById<View>(R.id.searchContainer).let {
                        (it as SearchContainer).setActiveTab(adapter.getTabByPos((findViewById(R.id.viewPager) as ViewPager).currentItem))
                        it.visibility = View.VISIBLE
                        it.refreshContacts()
                    }
                    return true
                }
            })
        }
        return super<BaseActivity>.onCreateOptionsMenu(menu)
    }

    /**
     * Most entries send an analytics event before opening their screen. History opens without one.
     */
    public override fun onOptionsItemSelected(item : MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.action_status -> {
                Utils.sendAnalytics(TAG, "Главное меню", "Выбор статуса", "Status.menu")
                startActivity(Intent(this, StatusActivity::class.java))
                return true
            }
            R.id.invite -> {
                Utils.sendAnalytics(TAG, "Главное меню", "Пригласить друзей", "Invite.menu")
               Utils.invite(this)
                return true
            }
            R.id.history -> {
                HistoryActivity.launch(this)
                return true
            }
            R.id.settings -> {
                Utils.sendAnalytics(TAG, "Главное меню", "Переход в настройки", "Settings.menu")
                startActivity(Intent(this, ProfileActivity::class.java))
                return true
            }
            R.id.feedback -> {
                Utils.sendAnalytics(TAG, "Главное меню", "Обратная связь", "Feedback.menu")
                startActivity(Intent(this, FeedbackActivity::class.java))
                return true
            }
            R.id.about -> {
                Utils.sendAnalytics(TAG, "Главное меню", "О приложении", "About.menu")
                startActivity(Intent(this, AboutActivity::class.java))
                return true
            }

            R.id.test -> {
                test()
                return true
            }

            else -> return super<BaseActivity>.onOptionsItemSelected(item)
        }
    }

    /**
     * Back is offered in order to the current fragment, then to the open search, then to the
     * presenter. Default back runs only when none of them consumes it.
     */
    public override fun onBackPressed() {
        var interrupt: Boolean = false
        // Any exception while finding or asking the fragment is swallowed, leaving interrupt false
        // so handling moves on.
        try {
            val activeFragment: Fragment? = currentFragment
            if (activeFragment is OnBackPressedListener) {
                interrupt = activeFragment.onBackPressed()
            }
        }
        catch (e: Exception) {}

        if(!interrupt && !hideSearch() && !presenter.onBackPressInterrupt())
            super<BaseActivity>.onBackPressed()
    }



    public override fun onActivityResult(reqCode : Int, resultCode : Int, data : Intent?) {
        super<BaseActivity>.onActivityResult(reqCode, resultCode, data)
        when(reqCode) {
            // Request code 1 is the one addContact passes to the add-contact launch.
            1 -> presenter.resultAddContact()
        }
    }

    override fun onResume() {
        super<BaseActivity>.onResume()
        presenter.resume()
    }

    override fun onPause() {
        super<BaseActivity>.onPause()
        presenter.pause()
    }

    /**
     * Counter refreshes requested by fragments go through the presenter, which answers through
     * setCounterConversation or setCounterGroup.
     */
    override fun refreshCounter(tab: Tabs) {
        presenter.refreshCounter(tab)
    }

    override fun setCounterConversation(count: Int) {
        (findViewById(R.id.slidingTabLayout) as MainSlidingTabLayout).setCounterConversation(count)
    }

    override fun setCounterGroup(count: Int) {
        (findViewById(R.id.slidingTabLayout) as MainSlidingTabLayout).setCounterGroup(count)
    }

    /**
     * Both tab/position mappings rely on the adapter that setItems created.
     */
    override fun getPosByTab(tab: Tabs): Int {
        return adapter.getPosByTab(tab)
    }

    override fun getTabByPos(pos: Int): Tabs {
        return adapter.getTabByPos(pos)
    }

    override fun getSearchText(): String {
        // Empty when the search view has not been built or has no query.
        return searchView?.query?.toString() ?: ""
    }

    override fun addContact() {
        // The result comes back through onActivityResult with code 1.
        IntentUtils.launchAddContact(this, 1)
    }


    /**
     * Returns true only when the search was expanded and has now been collapsed, which lets
     * onBackPressed treat the press as used. The query is cleared with submit set to true, so
     * listeners see an empty query before the view collapses.
     */
    private fun hideSearch() : Boolean {
        if (searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem)) {
            if (searchView != null) {
                searchView!!.setQuery("", true)
            }
            MenuItemCompat.collapseActionView(searchItem)
            return true
        }
        return false
    }

    /**
     * Looks up the fragment for the pager's current position through the adapter's
     * instantiateItem.
     */
    private  val currentFragment : android.support.v4.app.Fragment get(){
        return getFragment((findViewById(R.id.viewPager) as ViewPager).currentItem)
    }

    private fun getFragment(index: Int) : android.support.v4.app.Fragment {
        return adapter.instantiateItem(findViewById(R.id.viewPager) as ViewPager, index) as android.support.v4.app.Fragment
    }


    override fun showProgress() {
    }

    override fun hideProgress() {
    }

    override fun setItems(items: List<Tabs>, tabView: Int) {
        // Each call builds a new adapter over the support FragmentManager and fills it with the
        // presenter's tabs.
        adapter = MainAdapter(getSupportFragmentManager())
        adapter.tabs.addAll(items)
        // The pager and tab strip are wired only when the layout contains the strip; tabView is
        // the layout used for each tab.
        if (findViewById<View>(R.id.slidingTabLayout) != null) {
            (findViewById(R.id.slidingTabLayout) as MainSlidingTabLayout).setCustomTabView(tabView)
            (findViewById(R.id.viewPager) as ViewPager).setAdapter(adapter)
            (findViewById(R.id.slidingTabLayout) as MainSlidingTabLayout).setViewPager((findViewById(R.id.viewPager) as ViewPager))
            // An action equal to ACTION_VIEW plus ".news" opens Tabs.news. Otherwise the "settab"
            // extra is read as an ordinal, defaulting to 0; launchActivity(ctx, tab) stores
            // tab.ordinal, so Tabs.values()[ordinal] returns that same tab.
            val tab = if(Intent.ACTION_VIEW + ".news" == getIntent().getAction() ) Tabs.news
            else Tabs.values()[getIntent().getIntExtra("settab", 0)]
            (findViewById(R.id.viewPager) as ViewPager).setCurrentItem(adapter.getPosByTab(tab))
            // Posted to the pager so it runs after the current page has been set and laid out. The
            // fragment there is cast to OnTabShowListener.
            findViewById<View>(R.id.viewPager).post(object : Runnable {
                override fun run() {
                    (currentFragment as OnTabShowListener).onTabShow()
                }
            })

        }

    }

    override fun showConflictDialog() {
        // Confirming clears the saved connection password, marks the user as unregistered, drops
        // all sticky EventBus events and opens registration. Cancelling leaves everything as it
        // was.
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.connection_conflict_message)
        builder.setCancelable(true)
        builder.setPositiveButton(R.string.confirm_number_dialog, object : DialogInterface.OnClickListener {
            override fun onClick(arg0: DialogInterface, arg1: Int) {
                preferences.connectionPassword = ""
                preferences.registered = false
                EventBus.getDefault().removeAllStickyEvents();
                startActivity(Intent(this@MainActivity, RegActivity::class.java))
            }
        })
        val dlg = builder.create()
        dlg.show()
    }

    override fun setNoConnectionVisible(visible: Boolean) {
        // INVISIBLE keeps the banner's space in the layout, unlike GONE used for the resend panel.
        findViewById<View>(R.id.noConnection).setVisibility(if(visible) View.VISIBLE else View.INVISIBLE)
    }

    override fun launchRegistration() {
        startActivity(Intent(this,  RegActivity::class.java))
        // Finishing removes the main screen, so back from registration does not return here.
        finish()
    }

    override fun showResendPanel() {
        findViewById<View>(R.id.resendLay).setVisibility(View.VISIBLE)
    }

    override fun hideResendPanel() {
        findViewById<View>(R.id.resendLay).setVisibility(View.GONE)
    }

    override fun launchChat(user : String) {
        ChatActivity.launch(this, user, true, false)
    }

    override fun restartApp() {
        // The activity finishes before AlarmApi.restartApp is asked to start the app again.
        finish()
        AlarmApi.restartApp(this)
    }

    companion object {
        fun getLaunchIntent(context: Context): Intent {
            // CLEAR_TOP with SINGLE_TOP removes activities above an existing MainActivity and
            // delivers the intent to it through onNewIntent instead of creating a new one.
            return Intent(context, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)!!;
        }
        /**
         * Запуск с переходом на указанную вкладку главного меню
         *
         * @param context
         * @param tab - вкладка, на которую перейти
         */
        fun launchActivity(context: Context, tab: Tabs) {
            val intent = getLaunchIntent(context);
            // The ordinal is read back as "settab" in setItems.
            intent.putExtra("settab", tab.ordinal);
            context.startActivity(intent);
        }
        /**
         * Повторный запуск главного экрана с флагом restart
         *
         * @param context
         */
        fun restartApp(context: Context) {
            val intent = getLaunchIntent(context);
            // The "restart" flag travels in the intent that onCreate or onNewIntent hands to
            // presenter.create.
            intent.putExtra("restart", true);
            context.startActivity(intent);
        }

        fun getLaunchIntentForNotif(context : Context, user: String) : Intent{
            // Marks the launch as coming from a notification and carries the user. Both extras
            // reach the presenter through the intent.
            return getLaunchIntent(context).putExtra("from_notification", true).putExtra("user", user)
        }
    }
}
