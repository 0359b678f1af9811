/*
 * Calls the network API for the RSS list and for news with the stored login and password; each
 * call throws NullPointerException if either is missing.
 */
package kz.prilano.VTalk.repo

import kz.prilano.VTalk.api.Preferences
import kz.prilano.VTalk.core.RSS.NewsLoadedEvent

class NetRepo (private val prefs : Preferences) {

    fun getRssList() {
        val login = prefs.connectionLogin!!
        val password = prefs.connectionPassword!!

        kz.prilano.VTalk.api.getRssList(login, password)
    }

    fun getNews() {
        val login = prefs.connectionLogin!!
        val password = prefs.connectionPassword!!

        kz.prilano.VTalk.api.getNews(login, password, 10, 0, NewsLoadedEvent())
    }
}
