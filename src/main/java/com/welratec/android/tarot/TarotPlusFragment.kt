/*
 * Shows a vertical list of six tarot spread groups and opens a spread list for the group the user
 * taps. onViewCreated builds the group list from string resources and then hands it to the
 * RecyclerView adapter, so initData must run before initList. The adapter binds each group's
 * title, its formatted spread count and a background chosen by row position. It reports taps by
 * position back to the fragment, which adds a SpreadListFragment to containerTop on the back
 * stack.
 */
package com.welratec.android.tarot

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welratec.android.R
import com.welratec.android.base.BaseRestFragment

class TarotPlusFragment : BaseRestFragment() {
    /**
     * Assigned once in initData; reading it before then throws
     * UninitializedPropertyAccessException, so the call order in onViewCreated matters.
     */
    private lateinit var data: List<SpreadGroup>


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_tarot_plus, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initData()
        initList(data)
    }

    /**
     * count is the number shown in each row through spread_count_format.
     */
    private data class SpreadGroup(val name: String, val count: Int, val img: String  = "")

    private class Adapter(
            var list: List<SpreadGroup>,
            val listener: (position: Int) -> Unit
    ) : RecyclerView.Adapter<Adapter.ViewHolder>() {

        class ViewHolder(
                view: View
        ) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
            val tvSpreadsCount: TextView = view.findViewById(R.id.tvSpreadsCount)
            val ivBg: ImageView = view.findViewById(R.id.ivBg)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_spread_group, parent, false)
        )

        override fun getItemCount() = list.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val g = list[holder.adapterPosition]
            holder.tvTitle.text = g.name
            holder.tvSpreadsCount.text = holder.tvSpreadsCount.context.getString(R.string.spread_count_format, g.count)
            // Backgrounds follow the order built in initData: rows 0 to 3 and row 5 each have
            // their own drawable, while row 4 (the spirit group) falls to else and gets the
            // spirituality background.
            holder.ivBg.setImageResource(
                    when (position) {
                        0 -> R.drawable.bg_btn_spreads_love
                        1 -> R.drawable.bg_btn_spreads_basic
                        2 -> R.drawable.bg_btn_srpeads_future
                        3 -> R.drawable.bg_btn_spreads_career
                        5 -> R.drawable.bg_btn_srpeads_health
                        else -> R.drawable.bg_btn_srpeads_spirituality
                    }
            )

            // The click reads adapterPosition when the tap happens, not the position captured at
            // bind time, so the listener gets the row's current index.
            holder.itemView.setOnClickListener { listener(holder.adapterPosition) }
        }
    }

    private fun initList(data: List<SpreadGroup>) {
        requireView().findViewById<RecyclerView>(R.id.rvItems).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rvItems).adapter = Adapter(data) {
            // it is the clicked row index, and data[it].name goes to SpreadListFragment; when the
            // fragment is detached and fragmentManager is null, the tap does nothing.
            fragmentManager?.beginTransaction()
                    ?.add(R.id.containerTop, SpreadListFragment.newInstance(data[it].name))
                    ?.addToBackStack(null)?.commit()
        }
    }

    private fun initData() {
        data = listOf(
                SpreadGroup(name = getString(R.string.spread_group_title_love), count = 6),
                SpreadGroup(name = getString(R.string.spread_group_title_basic), count = 6),
                SpreadGroup(name = getString(R.string.spread_group_title_future), count = 2),
                SpreadGroup(name = getString(R.string.spread_group_title_career), count = 2),
                SpreadGroup(name = getString(R.string.spread_group_title_spirit), count = 3),
                SpreadGroup(name = getString(R.string.spread_group_title_health), count = 2)
        )
    }


}
