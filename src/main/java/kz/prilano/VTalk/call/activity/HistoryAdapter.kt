/*
 * Shows call-history entries as rows inflated from history_item, filling name, phone, date, avatar
 * and a direction icon for each HistoryItem. The view holder is a bare anonymous subclass, so
 * every bind looks its child views up again with findViewById on the row. Row taps, taps on the
 * details image and long presses all pass the bound item to the listener given to the constructor.
 */
package kz.prilano.VTalk.call.activity

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import kz.prilano.VTalk.CallDirection
import kz.prilano.VTalk.R
import kz.prilano.VTalk.core.CustomView.CircleImageView
import kz.prilano.VTalk.core.RecyclerViewAdapter
import kz.prilano.VTalk.repo.getContactManager
import kz.prilano.VTalk.utils.Utils
import kz.prilano.call.model.HistoryItem
import kz.prilano.call.utils.getCustomDrawable

/**
 * The same listener is handed to the base adapter and used by the click handlers set in
 * onBindViewHolder.
 */
class HistoryAdapter(onAdapterClickListener : RecyclerViewAdapter.OnAdapterClickListener<HistoryItem>):RecyclerViewAdapter<RecyclerView.ViewHolder, HistoryItem>(onAdapterClickListener) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.history_item, parent, false)
        // Holds no cached child views, so onBindViewHolder has to find them on each bind.
        return object : RecyclerView.ViewHolder(v){}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder,position: Int) {
        // Rows are recycled, so every field and listener below is set again on each bind to
        // replace the previous item's state.
        val item = getAdapterItem(position)

        with(holder.itemView){

            findViewById<TextView>(R.id.name).text = item.contactItem.name
            findViewById<TextView>(R.id.phone).text = item.displayPhone
            findViewById<TextView>(R.id.date).text = item.dateTime

            val letterTile = findViewById<TextView>(R.id.letter)
            val imageAvatar = findViewById<CircleImageView>(R.id.imageViewBitmap)

            // Passes the contact manager's memory cache, so a repeated contact can reuse the
            // avatar that was already loaded for it.
            Utils.loadAvatar(letterTile, imageAvatar, item.contactItem, getContactManager(context).getmMemoryCache())

            // Direction icon; missed incoming calls also get a red phone number
            val icon = when(item.direction){
                // The when is used as a value, so it must cover every CallDirection, and a new
                // direction will not compile until it gets a branch here.
                CallDirection.incoming -> context.getCustomDrawable(R.drawable.ic_call_missed_black_16dp).apply {
                    findViewById<TextView>(R.id.phone).setTextColor(context.resources.getColor(R.color.text_primary_red))
                }

                // Every other branch sets the phone colour back to secondary black, so a recycled
                // row that showed a missed call does not stay red.
                CallDirection.incomingSuccess -> context.getCustomDrawable(R.drawable.ic_call_received_black_16dp).apply {
                    findViewById<TextView>(R.id.phone).setTextColor(context.resources.getColor(R.color.text_secondary_black))
                }

                CallDirection.outgoing -> context.getCustomDrawable(R.drawable.ic_call_missed_outgoing_black_24dp).apply {
                    findViewById<TextView>(R.id.phone).setTextColor(context.resources.getColor(R.color.text_secondary_black))
                }

                CallDirection.outgoingSuccess -> context.getCustomDrawable(R.drawable.ic_call_made_black_16dp).apply {
                    findViewById<TextView>(R.id.phone).setTextColor(context.resources.getColor(R.color.text_secondary_black))
                }
            }

            with(findViewById<ImageView>(R.id.direction)) {
                setImageDrawable(icon)
            }

            // Each bind puts in a new lambda that captures the current item, replacing the one
            // from the row's earlier item.
            setOnClickListener {
                onAdapterClickListener.onClick(item)
            }

            findViewById<ImageView>(R.id.details).setOnClickListener {
                // Passes the details image as well, so the listener can work with that particular
                // view.
                onAdapterClickListener.onClick(item, findViewById<ImageView>(R.id.details))
            }

            setOnLongClickListener {
                onAdapterClickListener.onLongClick(item,this)
                // Returning true consumes the long press, so the ordinary click listener does not
                // also fire for it.
                true
            }
        }
    }
}
