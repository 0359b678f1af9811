package kz.prilano.VTalk.activity.main

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import kz.prilano.VTalk.Tabs
import kz.prilano.VTalk.activity.main.broadcast.BroadcastFragment
import kz.prilano.VTalk.activity.main.contacts.ContactFragment
import kz.prilano.VTalk.activity.main.conversation.ConversationFragment
import kz.prilano.VTalk.activity.main.groups.GroupFragment
import kz.prilano.VTalk.activity.main.news.NewsFragment

/**
 * One page per entry of tabs, in that order.
 */
class MainAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    val tabs: MutableList<Tabs> = ArrayList()

    override fun getItem(position: Int): Fragment = when (tabs[position]) {
        Tabs.conversation -> ConversationFragment()
        Tabs.group -> GroupFragment()
        Tabs.broadcast -> BroadcastFragment()
        Tabs.contact -> ContactFragment()
        Tabs.news -> NewsFragment()
    }

    /**
     * Fragments are kept under the tab, not the position, so a new tab list finds each tab's own
     * fragment.
     */
    override fun getItemId(position: Int): Long = tabs[position].ordinal.toLong()

    override fun getCount(): Int = tabs.size

    /**
     * -1 when the tab is not shown.
     */
    fun getPosByTab(tab: Tabs): Int = tabs.indexOf(tab)

    fun getTabByPos(pos: Int): Tabs = tabs[pos]
}
