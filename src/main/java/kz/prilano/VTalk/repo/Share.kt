/*
 * Holds data that screens pass to each other, in one lazily created Share instance: the chosen
 * location, gallery results, a vCard, a tab-reload flag, unread messages, group users, a news
 * article and an RSS list. All fields are plain mutable properties. A value one caller sets stays
 * visible to every later reader until it is overwritten.
 */
package kz.prilano.VTalk.repo

import kz.prilano.VTalk.activity.gallery.result_view.ResultItem
import kz.prilano.VTalk.core.GeoposItem
import kz.prilano.VTalk.core.GroupUserItem
import kz.prilano.VTalk.core.RSS.NewsArticle
import kz.prilano.VTalk.core.SimpleVCard

class Share {
    private constructor() {}

    companion object {

        private var inst: Share? = null

        /**
         * Creates the instance on first read and returns that same object afterwards. The private
         * constructor leaves this getter as the only way to get one.
         */
        val instance: Share
            get() {
                if (inst == null) inst = Share()
                return inst!!
            }
    }

    var geoposItem: GeoposItem? = null

    private var resultItems: ArrayList<ResultItem>? = null
    /**
     * Never returns null. After setResultItemsNull, or before any add, this returns a new empty
     * list and keeps it.
     */
    fun getResultItems(): ArrayList<ResultItem> {
        if (resultItems == null) resultItems = ArrayList()
        return resultItems!!
    }

    fun setResultItemsNull() {
        resultItems = null
    }

    // Adds the item only if no item with the same path is present
    fun addResultItem(item: ResultItem) {
        if (resultItems == null) resultItems = ArrayList()
        val exists = resultItems!!.any { it.path == item.path }
        if (!exists) resultItems!!.add(item)
    }

    var simpleVCard: SimpleVCard? = null
    var reloadTabs : Boolean = false

    var unreadMessages: ArrayList<String>? = null

    var users : ArrayList<GroupUserItem>? = ArrayList()
    var newsItem : NewsArticle? = null

    var rssList : ArrayList<String>? = null
}
