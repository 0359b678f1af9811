/*
 * Shows a scrolling list of news articles for the user's chosen feeds, with paging, a
 * swipe-to-refresh gesture and background checks for newer articles. Requests go out through
 * NetRepo and XMPPService. Results come back as EventBus events, which are handled only between
 * onResume and onPause while the fragment is registered. NewsAdapter holds the articles plus a
 * trailing null entry that marks "more can be loaded" and is drawn as a progress row. Newer
 * articles found by an update check wait in updatedItems until the refresh button swaps them in.
 */
package kz.prilano.VTalk.activity.main.news

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.pkmmte.pkrss.Callback
import com.pkmmte.pkrss.ParsedFeed

import de.greenrobot.event.EventBus

import java.util.Date

import kz.prilano.VTalk.Constants
import kz.prilano.VTalk.MyApp
import kz.prilano.VTalk.R
import kz.prilano.VTalk.activity.news_full.NewsFullActivity
import kz.prilano.VTalk.base.BaseFragment
import kz.prilano.VTalk.core.DefaultAdapterClickListener
import kz.prilano.VTalk.core.Events.ConnectionStatusEvent
import kz.prilano.VTalk.core.FabScrollListener
import kz.prilano.VTalk.core.Log
import kz.prilano.VTalk.core.OnTabShowListener
import kz.prilano.VTalk.core.RSS.NewsArticle
import kz.prilano.VTalk.core.RSS.NewsLoadedEvent
import kz.prilano.VTalk.core.RSS.NewsResponse
import kz.prilano.VTalk.core.RSS.NewsUpdatedEvent
import kz.prilano.VTalk.core.RSS.RssListLoadedEvent
import kz.prilano.VTalk.core.RSS.RssResponse
import kz.prilano.VTalk.core.RecyclerViewAdapter
import kz.prilano.VTalk.core.TinyDb
import kz.prilano.VTalk.dialog.ChooseRssActivity
import kz.prilano.VTalk.repo.NetRepo
import kz.prilano.VTalk.service.XMPPService
import kz.prilano.VTalk.utils.Utils

import org.jetbrains.anko.async

/**
 * Besides EventBus handlers, it receives pkrss feed callbacks, the swipe-to-refresh gesture, and
 * tab show/hide notices.
 */
class NewsFragment : BaseFragment(), Callback, SwipeRefreshLayout.OnRefreshListener, OnTabShowListener {

    private var adapter: NewsAdapter? = null

    /**
     * The ConnectionStatusEvent handler asks for an update check once the time since lastUpdate
     * exceeds this. lastUpdate stays 0 until the first successful first-page load or update
     * response, so no check happens before then.
     */
    private val REFRESH_TIME_PERIOD: Long = 120 * 1000//millis
    private var lastUpdate: Long = 0

    private var newsReceiver: BroadcastReceiver? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var netRepo: NetRepo? = null

    /**
     * Latest article list from an update check, kept apart from the visible list so the list
     * doesn't jump. It is replaced by a new list whenever it is applied or discarded.
     */
    private var updatedItems: MutableList<NewsArticle> = ArrayList()

    private var fab: FloatingActionButton? = null
    private var refreshButton: View? = null

    /**
     * Maps feed id to feed display name. It is rebuilt on each refresh from the stored selection,
     * and the adapter uses it to label each card.
     */
    private var feedsMap: HashMap<String, String>? = null
    private var tinyDb: TinyDb? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With retainInstance, this fragment object is kept when the activity is recreated, so the
        // adapter and its items survive. onCreateView reuses them instead of creating new ones.
        retainInstance = true

        netRepo = MyApp.tKodein!!.instance(NetRepo::class.java)
        // Registered in onResume for the news action; any matching broadcast causes a full reload.
        newsReceiver=object:BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                refresh()
            }
        }
        tinyDb=TinyDb(this.context)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView = inflater!!.inflate(R.layout.news, container, false)

        val recyclerView = contentView.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this.context)
        // hide slides the fab down by its height plus the margin and the refresh button up by the
        // same distance. For example, a 56px fab with a 16px margin gives +72 and -72. show
        // returns both to 0.
        recyclerView.addOnScrollListener(object : FabScrollListener() {
            override fun show() {
                fab!!.animate().translationY(0f)
                        .setInterpolator(DecelerateInterpolator(2f))
                        .start()
                refreshButton!!.animate().translationY(0f)
                        .setInterpolator(DecelerateInterpolator(2f))
                        .start()
            }

            override fun hide() {
                fab!!.animate().translationY(fab!!.height + activity.resources.getDimension(R.dimen.fab_margin))
                        .setInterpolator(AccelerateInterpolator(2f)).start()
                refreshButton!!.animate().translationY(-fab!!.height - activity.resources.getDimension(R.dimen.fab_margin))
                        .setInterpolator(AccelerateInterpolator(2f)).start()
            }
        })
        // The adapter is built only once. On later view creations the retained adapter is attached
        // to the new RecyclerView, so loaded articles and paging state carry over.
        if (adapter == null) {
            adapter = NewsAdapter(object : DefaultAdapterClickListener<NewsArticle>() {
                override fun onClick(item: NewsArticle) {
                    share.newsItem = item
                    startActivity(Intent(this@NewsFragment.context, NewsFullActivity::class.java))
                }
            })
        }
        adapter!!.setRecyclerView(recyclerView)

        adapter!!.setOnLoadMoreListener(object: OnLoadMoreListener {
            override fun onLoadMore() {
                // More is requested only when the last entry is the null sentinel, meaning the
                // previous page was full. The offset is the number of real articles: 10 articles
                // plus the sentinel gives size 11 and offset 10.
                if (adapter!!.items.size>0 && adapter!!.items[adapter!!.items.size-1]==null)
                {
                    XMPPService.getNews(this@NewsFragment.context,adapter!!.items.size-1)
                }
            }

        })
        recyclerView.adapter = adapter

        refreshButton = contentView.findViewById(R.id.refreshButton)
        refreshButton!!.setOnClickListener {
            // Applies the pending update by replacing the whole list. It appends a sentinel so
            // paging can continue, and setLoaded clears the loading flags. With nothing pending,
            // the tap does nothing.
            if (updatedItems.isNotEmpty()) {
                recyclerView.smoothScrollToPosition(0)
                adapter!!.clearItems()
                adapter!!.items.addAll(updatedItems)
                adapter!!.items.add(null)
                adapter!!.setLoaded()
                adapter!!.notifyDataSetChanged()
                updatedItems = ArrayList()
                refreshButton!!.visibility=View.GONE
            }
        }
        fab = contentView.findViewById(R.id.fab)
        // The feed-chooser fab is visible only for the APP_ITYS build type. Other builds hide it,
        // but its click listener is still set.
        if (Utils.getBuildType()!=Constants.APP_ITYS)
            fab!!.visibility=View.GONE

        fab!!.setOnClickListener {
            _ ->
            startActivityForResult(Intent(this@NewsFragment.context, ChooseRssActivity::class.java), Constants.RSS_REQUEST_CODE)
        }

        if (Build.VERSION.SDK_INT < 21) {
            val p = fab!!.layoutParams as RelativeLayout.LayoutParams
            p.setMargins(0, 0, 0, 0)
            fab!!.layoutParams = p
        }

        swipeRefreshLayout = contentView.findViewById(R.id.refresh)
        swipeRefreshLayout!!.setOnRefreshListener(this)
        swipeRefreshLayout!!.setColorSchemeResources(
                Utils.getThemedColor(activity, R.attr.colorAccent),
                Utils.getThemedColor(activity, R.attr.colorPrimaryDark),
                Utils.getThemedColor(activity, R.attr.colorPrimary))
        return contentView
    }

    /**
     * Only a RESULT_OK from the chooser reloads the news. A cancelled chooser leaves the list as
     * it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode){
            // RSS_REQUEST_CODE is the request code used when ChooseRssActivity is started from the fab.
            Constants.RSS_REQUEST_CODE -> if (resultCode == Activity.RESULT_OK) refresh()
        }
    }

    override fun onResume() {
        Log.i(TAG,"onResume")
        super.onResume()

        // Registration here is paired with the unregister calls in onPause. Events posted while
        // paused are not delivered to this fragment.
        Utils.registerReceiver(context, newsReceiver, "kz.prilano.VTalk.onReceiveNews")

        EventBus.getDefault().register(this)

        // A load that finishes while the fragment is paused cannot reach it, so the spinner is
        // cleared here rather than left running.
        if (swipeRefreshLayout!!.isRefreshing)
            swipeRefreshLayout!!.isRefreshing=false
    }

    override fun onPause() {
        Log.i(TAG,"onPause")
        super.onPause()
        Utils.unregisterReceiver(context, newsReceiver)

        EventBus.getDefault().unregister(this)
    }

    /**
     * Clears the list first. If no feed was ever selected, it asks the server for the RSS list and
     * stops; RssListLoadedEvent then stores a default feed and calls refresh again. Otherwise it
     * builds feedsMap, shows the spinner and fetches news off the main thread. The result arrives
     * as a NewsLoadedEvent.
     */
    private fun refresh() {
        Log.i(TAG,"refresh")
        adapter!!.clearItems()

        // First-run test: the "wasSelectedBefore1" flag is false and no feed ids are stored. If
        // the flag is set but the id list is empty, the next branch shows an empty list instead of
        // re-requesting feeds.
        if (!tinyDb!!.getBoolean("wasSelectedBefore1") && tinyDb!!.getListString("selectedIdRss").size==0) {
            XMPPService.getRssList(context)
            return
        }

        val rssList: ArrayList<String> = tinyDb!!.getListString("selectedIdRss")
        if (rssList.isEmpty())
        {
            adapter!!.notifyDataSetChanged()
            return
        }
        else {
            val rssNames:ArrayList<String> = tinyDb!!.getListString("selectedRss")
            feedsMap = HashMap()
            // selectedIdRss and selectedRss are read as parallel lists, so the i-th id is paired
            // with the i-th name. selectedRss must therefore have at least as many entries as
            // selectedIdRss.
            for (i in 0..rssList.size-1)
            {
                feedsMap!![rssList[i]] = rssNames[i]
            }
        }
        swipeRefreshLayout!!.isRefreshing = true
        share.rssList = rssList
        // share.rssList is set before the anko async block starts, so getNews runs off the UI
        // thread with the current selection.
        async {
            netRepo!!.getNews()
        }
    }

    /**
     * Handles one page of news. Offset 0 is a first page: it replaces the list, hides any
     * pending-update button and restarts the update timer. Later pages are appended after the old
     * sentinel is removed.
     */
    fun onEventMainThread(event: NewsLoadedEvent) {
        Log.i(TAG,"NewsLoadedEvent, offset: ${event.offset}")

        // A null body means the request failed. loadFailed lets the ConnectionStatusEvent handler
        // retry near the end of the list. loading is not cleared here, so scrolling does not fire
        // onLoadMore again until a later load succeeds or the list is cleared.
        if (event.responseBody == null) {
            Log.w(TAG,"no server connection")
            swipeRefreshLayout!!.isRefreshing=false
            adapter!!.setLoadFailed()
            return
        }

        // The consumed event is dropped from the sticky store so the ConnectionStatusEvent handler
        // won't post it again.
        EventBus.getDefault().removeStickyEvent(event)

        if (event.offset == 0) {
            adapter!!.clearItems()
            refreshButton!!.visibility = View.GONE
            lastUpdate = Utils.getUnixTime()
        }

        adapter!!.setLoaded()

        // The sentinel is removed before new articles are appended, so it only ever sits at the
        // end. After removeAt, the new size equals the removed index, which is why
        // notifyItemRemoved gets items.size.
        if (adapter!!.items.size>0 && adapter!!.items[adapter!!.items.size-1]==null) {
            adapter!!.items.removeAt(adapter!!.items.size-1)
            adapter!!.notifyItemRemoved(adapter!!.items.size)
        }

        var newsItems = 0
        val gson = Gson()
        val message = gson.fromJson(event.responseBody, NewsResponse::class.java)

        if (message.result=="success") {
            if (message.data.news!=null) {
                newsItems = message.data.news.size
                message.data.news.forEach {
                    adapter!!.items.add(transformArticle(it))
                }
            }
        }
        else if (message.data!=null)
        {
                if (message.data.code!=null) {
                    if (message.data.code=="096") {

                    }
                }
                if (message.data.message!=null)
                    Log.e(TAG, message.data.message)
        }

        swipeRefreshLayout!!.isRefreshing = false

        // Exactly 10 articles is read as "more may exist", so a sentinel is appended. For example,
        // 10 items adds the progress row, while 7 items (or a non-success response) ends paging.
        if (newsItems == 10)
            adapter!!.items.add(null)

        adapter!!.notifyDataSetChanged()
    }

    /**
     * Picks a default feed on first run. It returns early once any selection exists, so a late or
     * repeated response can't overwrite the user's choice.
     */
    fun onEventMainThread(event: RssListLoadedEvent) {
        Log.i(TAG,"RssListLoadedEvent")

        if (tinyDb!!.getBoolean("wasSelectedBefore1") || tinyDb!!.getListString("selectedIdRss").size>0) return

        if (event.responseBody == null) {
            Log.w(TAG,"no server connection")
            return
        }

        val gson = Gson()
        val message = gson.fromJson(event.responseBody, RssResponse::class.java)

        if (message.result=="success") {
            if (message.data.resources!=null) {
                if (message.data.resources.size>0) {
                    //default selection
                    tinyDb!!.putListString("selectedRss", ArrayList<String>(listOf<String>(message.data.resources[0].title)))
                    tinyDb!!.putListString("selectedIdRss", ArrayList<String>(listOf<String>(message.data.resources[0].id)))
                    refresh()
                }
            }
        }
        else if (message.data!=null) {
            if (message.data.message!=null) {
                Log.e(TAG, message.data.message)
            }
        }
    }

    /**
     * Handles the response to a background update check requested by the ConnectionStatusEvent
     * handler. lastUpdate moves forward even if parsing fails, so the next check waits a full
     * period.
     */
    fun onEventMainThread(event: NewsUpdatedEvent) {
        Log.i(TAG,"NewsUpdatedEvent")

        if (event.responseBody == null) {
            Log.w(TAG,"no server connection")
            swipeRefreshLayout!!.isRefreshing = false
            return
        }

        lastUpdate = Utils.getUnixTime()

        try {
            val gson = Gson()
            val message = gson.fromJson(event.responseBody, NewsResponse::class.java)

            if (message.result=="success") {
                if (message.data.news!=null) {
                    val items = message.data.news
                    // New articles are not inserted into the list directly. The whole response
                    // becomes the pending list, replacing any earlier one, and the refresh button
                    // is shown.
                    if (areThereNewArticles(items)) {
                        updatedItems = ArrayList()

                        message.data.news.forEach {
                            updatedItems.add(transformArticle(it))
                        }

                        refreshButton!!.visibility = View.VISIBLE
                        // Resetting translationY brings the button back into view in case the
                        // scroll listener had slid it off-screen.
                        refreshButton!!.animate().translationY(0f)
                            .setInterpolator(DecelerateInterpolator(2f))
                            .start()
                    }
                }
            }
            else if (message.data!=null) {
                if (message.data.message!=null) {
                    Log.e(TAG, message.data.message)
                }
            }
        }
        catch (e: com.google.gson.JsonSyntaxException)
        {
            e.printStackTrace()
        }

        swipeRefreshLayout!!.isRefreshing = false
    }

    /**
     * Changes the given object in place and returns it. It unescapes HTML entities, then strips
     * opening iframe tags; the non-greedy match stops at the first '>'. It then parses the result
     * into the Spanned text the list shows first.
     */
    fun transformArticle(article: NewsArticle): NewsArticle {
        article.title=article.title.trim()
        article.description = com.pkmmte.pkrss.Utils.unescapeHtml3(article.description).replace(Regex("<iframe.+?>"),"")
        article.pubDate = article.pubDate
        article.htmlText = Html.fromHtml(article.description)
        return article
    }

    /**
     * Uses contains, so matching follows NewsArticle's equality. It scans from last to first and
     * returns true at the first article not already in the list. An empty input returns false.
     */
    fun areThereNewArticles(list: List<NewsArticle>): Boolean {
        list.indices.reversed().forEach {
            val item = list[it]
            if (!adapter!!.items.contains(item))
            {
                Log.i(TAG,"there are new articles!")
                return true
            }
        }
        Log.i(TAG,"no new articles...")
        return false
    }

    override fun OnPreLoad() {
        swipeRefreshLayout!!.isRefreshing=true
    }

    /**
     * pkrss path: each parsed article is appended to the existing list. Its date is the formatted
     * timestamp when nonzero, else the raw pubdate string, else "---".
     */
    override fun OnLoaded(feed: ParsedFeed) {
        val articles = feed.articles

        articles.forEach { it ->
            var articleDate = "---"
            if (it.date!=0L){
                val date = Date(it.date)
                articleDate = Utils.dateTimeFormat.format(date)
            }
            else
                if (it.pubdate!=null)
                    articleDate = it.pubdate

            adapter!!.items.add(NewsArticle(it.title,it.source,it.description,articleDate,it.image))
        }

        adapter!!.notifyDataSetChanged()
        swipeRefreshLayout!!.isRefreshing=false
    }

    override fun OnLoadFailed() {
        swipeRefreshLayout!!.isRefreshing=false
    }

    /**
     * For APP_ITYS, pulling to refresh also throws away pending updates and hides the refresh
     * button. With no feeds selected, the spinner is just stopped and no request is made.
     */
    override fun onRefresh() {
        if (Utils.getBuildType()==Constants.APP_ITYS) {
            if (tinyDb!!.getListString("selectedIdRss").isEmpty()) swipeRefreshLayout!!.isRefreshing = false
            else refresh()
            refreshButton!!.visibility = View.GONE
            updatedItems = ArrayList()
        }
        else
            refresh()
    }

    override fun onTabShow() {
        Log.i(TAG,"onTabShow")
        Utils.sendAnalytics(TAG, "Главное меню", "Открыта вкладка новостей", "NewsTab.show")

        // Loads only when the list is empty. If the adapter is null, the safe-call yields null,
        // which is not 0, so nothing is loaded.
        if (adapter?.items?.size == 0)
            refresh()

    }

    override fun onTabHide() {
    }

    companion object {
        private val TAG = NewsFragment::class.java.simpleName
    }

    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    /**
     * When connected: loads if the list is empty and idle, or otherwise retries a failed page. It
     * then requests an update check if the period has elapsed. Finally it re-posts any
     * NewsLoadedEvent still held as sticky, so that result reaches the handler above.
     */
    fun onEventMainThread(event: ConnectionStatusEvent) {

        if (event.isConnected) {
            //update news if they haven't been loaded yet
            if (adapter!!.items.size==0 && !swipeRefreshLayout!!.isRefreshing) {
                refresh()
            }
            else if (adapter!!.gottaRefresh() && adapter!!.items.size >0 && adapter!!.items[adapter!!.items.size - 1]==null) {
                XMPPService.getNews(this@NewsFragment.context,adapter!!.items.size-1)
            }

            //update news every 2 minutes
            val timeFromLastUpdate = Utils.getUnixTime() - lastUpdate

            // When elapsed time is between 105000 and 120000, this only logs; no request is sent
            // in that window.
            if (lastUpdate > 0 && timeFromLastUpdate > REFRESH_TIME_PERIOD - 15 * 1000 && timeFromLastUpdate < REFRESH_TIME_PERIOD)
                Log.i(TAG, "wait for it...")

            // For example, an elapsed time of 130000 exceeds 120000, so getNewsUpdate is called.
            // The answer arrives as NewsUpdatedEvent, which then resets lastUpdate.
            if (lastUpdate > 0 && timeFromLastUpdate > REFRESH_TIME_PERIOD) {
                XMPPService.getNewsUpdate(context)
            }

            val newsLoadedEvent = EventBus.getDefault().getStickyEvent(NewsLoadedEvent::class.java)
            if (newsLoadedEvent!=null) {
                Log.i(TAG, "pereposting NewsLoadedEvent")
                EventBus.getDefault().post(newsLoadedEvent)
            }
        }
    }

    /**
     * A null entry in items stands for the progress row. loading blocks repeated load-more
     * triggers until setLoaded, and loadFailed records a failed page for gottaRefresh.
     */
    inner class NewsAdapter(onAdapterClickListener: RecyclerViewAdapter.OnAdapterClickListener<NewsArticle>) : RecyclerViewAdapter<RecyclerView.ViewHolder, NewsArticle>(onAdapterClickListener) {

        private var onLoadMoreListener: OnLoadMoreListener? = null

        private val VIEW_ITEM = 1
        private var VIEW_PROG = 0

        private var totalItemCount: Int = 0
        private var lastVisibleItem: Int = 0
        private val VISIBLE_THRESHOLD = 5
        private var loading: Boolean = false
        private var loadFailed: Boolean = false

        fun setRecyclerView(recyclerView: RecyclerView) {
            if (recyclerView.layoutManager is LinearLayoutManager) {
                val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)

                        totalItemCount = linearLayoutManager.itemCount
                        lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                        // Fires when the last visible position is within 5 of the item count. For
                        // example, with 11 items and last visible position 6, 11 <= 11 triggers.
                        // loading is set even when no listener is attached, so there is one
                        // trigger per page until setLoaded.
                        if (!loading && totalItemCount <= (lastVisibleItem + VISIBLE_THRESHOLD)) {
                            // End has been reached
                            if (onLoadMoreListener != null) {
                                onLoadMoreListener!!.onLoadMore()
                            }
                            loading = true
                        }
                    }
                })
            }
        }

        /**
         * Uses the counts saved by the most recent scroll, not the current layout. If the list
         * never scrolled, both are 0 and the check reduces to loadFailed.
         */
        fun gottaRefresh(): Boolean
        {
            return (loadFailed && (totalItemCount <= (lastVisibleItem + VISIBLE_THRESHOLD)))
        }

        fun setLoadFailed() {
            Log.w(TAG,"loadFailed")
            loadFailed = true
        }

        fun setOnLoadMoreListener(mOnLoadMoreListener: OnLoadMoreListener) {
            this.onLoadMoreListener = mOnLoadMoreListener
        }

        /**
         * A null entry gets view type 0, so onCreateViewHolder inflates the progress row for it.
         */
        override fun getItemViewType(position: Int): Int {
            return if (items[position] != null) VIEW_ITEM else VIEW_PROG
        }

        /**
         * Clearing also resets the loading and failure flags, so a fresh list can trigger paging
         * again.
         */
        override fun clearItems() {
            super.clearItems()
            setLoaded()
        }

        fun setLoaded() {
            loading = false
            loadFailed = false
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val viewHolder: RecyclerView.ViewHolder
            if (viewType==VIEW_ITEM) {
                val eventView = LayoutInflater.from(context).inflate(R.layout.news_item, parent, false)
                viewHolder = NewsViewHolder(eventView)
            }
            else
            {
                val v = LayoutInflater.from(context).inflate(R.layout.news_progress_item, parent, false)
                viewHolder = ProgressViewHolder(v);
            }
            return viewHolder
        }

        override fun onBindViewHolder(holder1: RecyclerView.ViewHolder, position: Int) {
            if (holder1 is NewsViewHolder)
            {
                val holder = holder1 as NewsViewHolder
                val item = getAdapterItem(position)
                holder.caption.text = item.title
                // Holders are reused, so the text view's scroll offset from a previous article is
                // reset.
                holder.text.scrollTo(0, 0)
                // The parsed HTML text is preferred. The plain description is shown when htmlText
                // is null or empty.
                if (item.htmlText != null && item.htmlText.isNotEmpty())
                    holder.text.text = item.htmlText
                else
                    holder.text.text = item.description
                holder.date.text = item.pubDate
                // The feed label is shown only when the article has a feed id that is present in
                // feedsMap, and the name is lowercased. Visibility is set in every branch because
                // reused holders keep their old state.
                if (item.rssFeedId != null && feedsMap != null) {
                    if (feedsMap!![item.rssFeedId] != null) {
                        holder.feedName.visibility = View.VISIBLE
                        holder.feedName.text = feedsMap!![item.rssFeedId]?.toLowerCase()
                    }
                    else
                        holder.feedName.visibility = View.GONE
                }
                else
                    holder.feedName.visibility = View.GONE

                holder.cardView.setOnClickListener {
                    onAdapterClickListener.onClick(item)
                    Utils.sendAnalytics(TAG, "Вкладка Новости", "Клик по новости", item.title)
                }

                // Visibility is set both ways here too, so a reused holder never keeps a previous
                // article's image slot.
                if (item.image != null) {
                    holder.image.visibility = View.VISIBLE
                    Glide.with(this@NewsFragment.context).load(item.image).asBitmap().into(holder.image)
                } else {
                    holder.image.visibility = View.GONE
                }
            }
            else
                (holder1 as ProgressViewHolder).progressBar.isIndeterminate = true
        }
    }

    /**
     * Looks up the card's views once per holder, so binding doesn't search the view tree again.
     */
    private inner class NewsViewHolder internal constructor(internal var view: View) : RecyclerView.ViewHolder(view) {
        internal var caption: TextView = view.findViewById<TextView>(R.id.caption)
        internal var text: TextView = view.findViewById<TextView>(R.id.text)
        internal var date: TextView = view.findViewById<TextView>(R.id.date)
        internal var feedName: TextView = view.findViewById<TextView>(R.id.feedName)
        internal var image: ImageView = view.findViewById<ImageView>(R.id.image)
        internal var cardView: CardView = view.findViewById<CardView>(R.id.cardView)
    }

    /**
     * Holder for the sentinel row; binding only switches its progress bar to indeterminate.
     */
    class ProgressViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var progressBar: ProgressBar = v.findViewById(R.id.progressBar) as ProgressBar

    }
}
