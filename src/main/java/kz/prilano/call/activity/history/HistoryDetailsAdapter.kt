/*
 * Binds one contact's call history entries to RecyclerView rows and groups them under date
 * headers. Items come from the base RecyclerViewAdapter through getAdapterItem. Each row shows a
 * date, a direction label, a duration and a time. Whether a header shows depends on the item just
 * before it, so entries with the same date must sit next to each other in the list for the
 * grouping to hold.
 */
package kz.prilano.call.activity.history

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.history_details_item.view.*

import kz.prilano.VTalk.CallDirection
import kz.prilano.VTalk.R
import kz.prilano.VTalk.core.RecyclerViewAdapter
import kz.prilano.call.model.HistoryItem

class HistoryDetailsAdapter(onAdapterClickListener: RecyclerViewAdapter.OnAdapterClickListener<HistoryItem>) : RecyclerViewAdapter<RecyclerView.ViewHolder, HistoryItem>(onAdapterClickListener) {
    /**
     * A plain anonymous ViewHolder is enough because binding reads the child views straight from
     * itemView through Kotlin synthetic properties.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.history_details_item, parent, false)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getAdapterItem(position)

        val view = holder.itemView

        // The date header is shown only for the first item of each date
        if (position == 0) {
            view.dateText.visibility = View.VISIBLE
        } else {
            // For example, with dates A, A, B, positions 0 and 2 show a header and position 1
            // hides it.
            val prevItem = getAdapterItem(position - 1)
            if (item.date == prevItem.date) {
                view.dateText.visibility = View.GONE
            } else {
                view.dateText.visibility = View.VISIBLE
            }
        }


        view.dateText.text = item.date
        // An incoming call that did not succeed is labelled as missed and shown in red; the other
        // three directions use black text.
        when (item.direction) {
            CallDirection.incoming -> {
                view.directionText.text = "Пропущенный"
                view.directionText.setTextColor(view.context.resources.getColor(R.color.text_primary_red))
            }
            CallDirection.incomingSuccess -> {
                view.directionText.text = "Входящий"
                view.directionText.setTextColor(view.context.resources.getColor(R.color.text_primary_black))

            }
            CallDirection.outgoing -> {
                view.directionText.text = "Набранный"
                view.directionText.setTextColor(view.context.resources.getColor(R.color.text_primary_black))
            }
            CallDirection.outgoingSuccess -> {
                view.directionText.text = "Исходящий"
                view.directionText.setTextColor(view.context.resources.getColor(R.color.text_primary_black))
            }
        }
        view.durationText.text = item.duration
        view.timeText.text = item.time
    }


}
