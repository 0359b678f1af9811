/*
 * Contract for converting between a Tabs value and its integer position, in both directions.
 */
package kz.prilano.VTalk.core.CustomView.SlidingTab

import kz.prilano.VTalk.Tabs

interface SlidingTabsProvider {
    fun getPosByTab(tab: Tabs) : Int
    fun getTabByPos(pos: Int): Tabs
}
