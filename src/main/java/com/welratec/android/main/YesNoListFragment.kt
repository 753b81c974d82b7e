/*
 * Shows saved yes/no questions from the local database in a swipeable list, where tapping a row
 * opens its saved answer and swiping reveals a delete button. The fragment loads the list through
 * DbHelper and hands the same list object to the adapter. On a confirmed delete, it removes the
 * row from that shared list, notifies the adapter, then deletes the record. Row taps are switched
 * off while a row is swiped and restored once it settles closed. An empty list, at load or after
 * the last delete, shows the empty hint.
 */
package com.welratec.android.main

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
import com.welratec.android.model.YesNoResponse
import com.welratec.android.utils.DateUtils
import com.welratec.android.utils.DialogUtils

class YesNoListFragment : BaseRestFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_yes_no_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: start")

        requireView().findViewById<ImageView>(R.id.btnBack)
                .setOnClickListener { fragmentManager?.popBackStack() }

        // The subscription is kept in disposables, and the setup below runs only when the saved
        // questions arrive; requireView() inside the callback needs the fragment's view to still
        // exist at that time.
        disposables.add(DbHelper.getSavedQuestions { list ->
            requireView().findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(R.id.rv).adapter = Adapter(list,
                    { data -> showSavedAnswer(data) },
                    { position ->
                        DialogUtils.okCancelDialog(context, R.string.dialog_remove_saved_yes_no) { ok ->
                            if (ok) {
                                // Runs only after the user confirms with OK, so cancelling leaves
                                // both list and database unchanged; removing here also changes the
                                // adapter's rows because the adapter holds this same list object.
                                val item = list.removeAt(position)

                                requireView().findViewById<RecyclerView>(R.id.rv).adapter?.notifyItemRemoved(position)
                                // Rebinds the rows that shifted up: with 5 rows and position 1
                                // deleted, 4 remain and rows 1 to 3 (count 3) are rebound.
                                requireView().findViewById<RecyclerView>(R.id.rv).adapter?.notifyItemRangeChanged(position, list.size - position)

                                DbHelper.deleteYesNo(item)
                                if (list.isEmpty()) {
                                    requireView().findViewById<TextView>(R.id.tvHint)
                                            .setText(R.string.hint_empty_yes_no)
                                }
                            }
                        }}
            )

            if (list.isEmpty()) {
                requireView().findViewById<TextView>(R.id.tvHint).setText(R.string.hint_empty_yes_no)
            }
        })
    }

    private fun showSavedAnswer(data: YesNoResponse) {
        // Adds the answer screen over this one in containerTop and records it on the back stack,
        // so popping the back stack returns to this list.
        fragmentManager?.beginTransaction()?.add(R.id.containerTop, YesNoFragment.newInstance(null, data))
                ?.addToBackStack(null)?.commit()
    }

    /**
     * Only reads list; the fragment removes items from it and then notifies this adapter.
     */
    private class Adapter(var list: List<YesNoResponse>,
                  val listener: (YesNoResponse) -> Unit,
                  val deleteListener: (Int) -> Unit) : RecyclerView.Adapter<Adapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_yes_no, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Reads the row through the holder's current adapter position rather than the position
            // argument.
            val item = list[holder.adapterPosition]
            holder.tvAnswer.text = item.answer
            holder.tvDate.text = DateUtils.dateTimeFormat(item.date, "MMMM d, yyyy")
            holder.tvQuestion.text = item.question
            holder.itemView.setOnClickListener { listener(item) }
            initSwipeToDelete(holder)
        }

        private fun initSwipeToDelete(holder: Adapter.ViewHolder) {
            // Holders are recycled, so old swipe listeners are cleared first; otherwise each
            // rebind would add another listener to the same layout.
            holder.layoutSwipe.removeAllSwipeListener()
            holder.layoutSwipe.addSwipeListener(object : SwipeLayout.SwipeListener {
                // Every swipe phase clears the tap listener so that dragging a row does not also
                // open its answer.
                override fun onStartOpen(layout: SwipeLayout?) {
                    holder.itemView.setOnClickListener(null)
                }

                override fun onOpen(layout: SwipeLayout?) {
                    holder.itemView.setOnClickListener(null)
                }

                override fun onStartClose(layout: SwipeLayout?) {
                    holder.itemView.setOnClickListener(null)
                }

                override fun onUpdate(layout: SwipeLayout?, leftOffset: Int, topOffset: Int) {
                    holder.itemView.setOnClickListener(null)
                }

                override fun onHandRelease(layout: SwipeLayout?, xvel: Float, yvel: Float) {
                    // restore item clicks once the swipe has settled back closed
                    Handler().postDelayed({
                        // A row left open keeps taps off, so only its delete button responds.
                        if (holder.layoutSwipe.openStatus == SwipeLayout.Status.Close) {
                            // Looks up the item at tap time by current position, so a row that
                            // moved up after a removal opens the item now shown there.
                            holder.itemView.setOnClickListener { listener(list[holder.adapterPosition]) }
                        }
                    }, 22)
                }

                override fun onClose(layout: SwipeLayout?) {
                    // Settled back closed, also after the delayed check above found it still closing.
                    holder.itemView.setOnClickListener { listener(list[holder.adapterPosition]) }
                }

            })
            holder.btnDelete.setOnClickListener {
                // Sends the current position, which can differ from the position at bind time
                // after earlier removals.
                // A row already being removed has no position (NO_POSITION) and is not removed again.
                if (holder.adapterPosition != RecyclerView.NO_POSITION) deleteListener(holder.adapterPosition)
            }
        }

        /**
         * Finds each row's views once when the row is inflated, so binding only sets text and
         * listeners.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvAnswer: TextView = view.findViewById<TextView>(R.id.tvAnswer)
            val tvDate: TextView = view.findViewById<TextView>(R.id.tvDate)
            val tvQuestion: TextView = view.findViewById<TextView>(R.id.tvQuestion)
            val layoutSwipe: SwipeLayout = view.findViewById<SwipeLayout>(R.id.swipe)
            val btnDelete: TextView = view.findViewById<TextView>(R.id.delete)
        }
    }

}
