/*
 * Shows the user's saved readings from the database in a list, where a tap opens a reading and a
 * swipe offers to delete it. onViewCreated asks DbHelper for the readings and, in its callback,
 * binds an Adapter to that same ArrayList with two callbacks: one opens a reading, the other
 * confirms and deletes it. Opening a reading fetches its stored data in a second DbHelper call,
 * then stacks a SpreadReadingFragment on top. Both DbHelper calls are added to the base class's
 * disposables. The fragment and the adapter share one list object, so a removal in the fragment
 * changes what the adapter counts and binds.
 */
package com.welratec.android.tarot

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daimajia.swipe.SwipeLayout
import com.welratec.android.R
import com.welratec.android.base.BaseRestFragment
import com.welratec.android.db.DbHelper
import com.welratec.android.model.SavedReading
import com.welratec.android.utils.DateUtils
import com.welratec.android.utils.DialogUtils
import com.welratec.android.utils.TarotUtils

import java.util.ArrayList

class ReadingsListFragment: BaseRestFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        return inflater.inflate(R.layout.fragment_yes_no_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.d(TAG, "onViewCreated: start")

        view.findViewById<TextView>(R.id.tvTitle).setText(R.string.saved_readings)

        requireView().findViewById<ImageView>(R.id.btnBack).setOnClickListener { fragmentManager?.popBackStack() }

        // The RecyclerView gets its layout manager and adapter only inside this callback, so it
        // shows nothing until the readings have loaded.
        disposables.add(DbHelper.getSavedReadings {

            requireView().findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(R.id.rv).adapter = Adapter(it,
                { data ->
                    showSavedReading(data)
                },
                { position ->
                    DialogUtils.okCancelDialog(context, R.string.dialog_remove_saved_yes_no) { ok ->
                        if (ok) {
                            // The item is removed from the shared list before any notify call, so
                            // getItemCount already matches the change. For example, with 5
                            // readings, deleting position 1 leaves size 4, and the range change
                            // then covers positions 1 to 3, the rows that each moved up one place.
                            val reading = it.removeAt(position)
                            requireView().findViewById<RecyclerView>(R.id.rv).adapter?.notifyItemRemoved(position)
                            requireView().findViewById<RecyclerView>(R.id.rv).adapter?.notifyItemRangeChanged(position, it.size - position)
                            // The database row is deleted only after the user confirms, and only
                            // after the list and the screen are updated.
                            DbHelper.deleteReading(reading)
                            if (it.isEmpty()) requireView().findViewById<TextView>(R.id.tvHint).setText(R.string.hint_empty_saved_spreads)
                        }
                    }
                })

                // The same empty hint is shown when no readings were saved at all.
                if (it.isEmpty()) requireView().findViewById<TextView>(R.id.tvHint).setText(R.string.hint_empty_saved_spreads)
            })
    }

    internal fun showSavedReading(data: SavedReading) {
        // A reading's full data is loaded only when it is opened, not with the list. The spread is
        // added over containerTop, not swapped in, and the transaction goes on the back stack, so
        // back returns to this list.
        disposables.add(DbHelper.getSavedReadingData(data.id) {
            fragmentManager?.beginTransaction()
                    ?.add(R.id.containerTop, SpreadReadingFragment.newInstance(data.name, data.description, data.uuid, it, true))
                    ?.addToBackStack(null)
                    ?.commit()
        })
    }

    /**
     * The adapter keeps the list it is given and does not copy it, so the fragment's removeAt
     * calls change its contents directly.
     */
    private class Adapter(var list: ArrayList<SavedReading>, val listener: (SavedReading) -> Unit, val deleteListener: (position: Int)     -> Unit): RecyclerView.Adapter<Adapter.ViewHolder>() {

        class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
            val ivSpread = view.findViewById<ImageView>(R.id.ivSpread)
            val tvDate = view.findViewById<TextView>(R.id.tvDate)
            val tvName = view.findViewById<TextView>(R.id.tvName)
            val tvDescription  = view.findViewById<TextView>(R.id.tvDescription)
            val layoutSwipe = view.findViewById<SwipeLayout>(R.id.swipe)
            val btnDelete = view.findViewById<TextView>(R.id.delete)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_saved_reading, parent, false))
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The tap listener set below holds on to this item. The listeners in initSwipeToDelete
            // look up the item again from the list when they run.
            val item = list[holder.adapterPosition]

            holder.ivSpread.setImageResource(TarotUtils.spreadIconResByUuid(item.uuid))
            holder.tvDate.text = DateUtils.dateTimeFormat(item.date, "MMMM d, yyyy")
            holder.tvName.text = item.name
            holder.tvDescription.text = item.description
            holder.itemView.setOnClickListener {
                listener.invoke(item)
            }

            initSwipeToDelete(holder)

        }

        private fun initSwipeToDelete(holder: ViewHolder) {
            // A recycled row drops the listener of its previous bind.
            holder.layoutSwipe.removeAllSwipeListener()
            // Any opening or dragging of the swipe layout removes the row's tap listener, so a
            // swipe never also opens the reading.
            holder.layoutSwipe.addSwipeListener(object: SwipeLayout.SwipeListener {
                override fun onOpen(layout: SwipeLayout?) {
                    holder.itemView.setOnClickListener(null)
                }

                override fun onUpdate(layout: SwipeLayout?, leftOffset: Int, topOffset: Int) {
                    holder.itemView.setOnClickListener(null)
                }

                override fun onStartOpen(layout: SwipeLayout?) {
                    holder.itemView.setOnClickListener(null)
                }

                override fun onStartClose(layout: SwipeLayout?) {
                    holder.itemView.setOnClickListener(null)
                }

                // Settled closed, the row opens its reading again.
                override fun onClose(layout: SwipeLayout?) {
                    holder.itemView.setOnClickListener { listener.invoke(list[holder.adapterPosition]) }
                }

                override fun onHandRelease(layout: SwipeLayout?, xvel: Float, yvel: Float) {
                    // Give the item its click back only once the swipe has settled closed
                    Handler().postDelayed(object: Runnable {
                        override fun run() {
                            // If the row is still open after the delay, the tap stays removed
                            // until onClose restores it.
                            if (holder.layoutSwipe.openStatus == SwipeLayout.Status.Close) holder.itemView.setOnClickListener { listener.invoke(list[holder.adapterPosition]) }
                        }
                    }, 22L)
                }
            })

            // The position is read at click time, not bind time, so it matches the list after
            // earlier deletions. A row already removed has no position and offers no delete.
            holder.btnDelete.setOnClickListener { if (holder.adapterPosition != RecyclerView.NO_POSITION) deleteListener.invoke(holder.adapterPosition) }
        }

    }
}
