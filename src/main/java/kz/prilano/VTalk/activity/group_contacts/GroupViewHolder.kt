/*
 * Caches the views of one RecyclerView row, looking each up by id once so binding code can reuse
 * them.
 */
package kz.prilano.VTalk.activity.group_contacts

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kz.prilano.VTalk.R

class GroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * A non-null type is declared, so an id missing from the row layout throws when the holder is
     * built.
     */
    val user: TextView = view.findViewById(R.id.user)
    val status: TextView = view.findViewById(R.id.status)
    val letter: TextView = view.findViewById(R.id.letter)
    val online: ImageView = view.findViewById(R.id.imageView2)
    val ava: ImageView = view.findViewById(R.id.imageViewBitmap)
    val check: ImageView = view.findViewById(R.id.check)
}
