/*
 * Lets a SearchView run a lambda on every text change. Submits are consumed by returning true
 * without calling the lambda.
 */
package kz.prilano.VTalk.utils

import android.support.v7.widget.SearchView

fun SearchView.onQueryTextChange(body: (newText: String) -> Unit) {
    this.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
            return true
        }

        override fun onQueryTextChange(newText: String): Boolean {
            body(newText)
            return true
        }
    })
}
