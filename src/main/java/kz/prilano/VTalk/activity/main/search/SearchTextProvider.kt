/*
 * Contract for supplying the current search query as a string.
 */
package kz.prilano.VTalk.activity.main.search

interface SearchTextProvider {
    fun getSearchText(): String
}
