/*
 * Shows one group of spreads, chosen by the title given to newInstance, as a scrolling list.
 * onViewCreated matches that title against the group title strings and fetches that group's
 * spreads. It then overwrites each spread's name and description from the app-wide spread type
 * with the same uuid and passes the list to the private Adapter. Tapping a row adds a
 * SpreadFragment for that spread over containerTop on the back stack, which the back button pops.
 */
package com.welratec.android.tarot

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welratec.android.App
import com.welratec.android.R
import com.welratec.android.base.BaseRestFragment
import com.welratec.android.data.SpreadsData
import com.welratec.android.model.SpreadModel
import com.welratec.android.model.SpreadTypeModel

class SpreadListFragment : BaseRestFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_spreads_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.d(TAG, "onViewCreated: start")

        // Without a title argument the method returns here, so the title, back button and list are
        // never set up and the screen stays blank.
        val title = arguments?.getString(ARG_TITLE) ?: return
        requireView().findViewById<TextView>(R.id.tvTitle).text = title
        requireView().findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            fragmentManager?.popBackStack()
        }

        // The match is on localized text, so the title must equal one of these strings in the
        // current locale. Any other title falls to the else branch and shows zero rows.
        val spreadList = when (title) {
            getString(R.string.spread_group_title_basic) -> updateSpreadDescription(SpreadsData.getBasicSpreads(context))
            getString(R.string.spread_group_title_love) -> updateSpreadDescription(SpreadsData.getLoveSpreads(context))
            getString(R.string.spread_group_title_career) -> updateSpreadDescription(SpreadsData.getCareerSpreads(context))
            getString(R.string.spread_group_title_future) -> updateSpreadDescription(SpreadsData.getFutureSpreads(context))
            getString(R.string.spread_group_title_health) -> updateSpreadDescription(SpreadsData.getHealthSpreads(context))
            getString(R.string.spread_group_title_spirit) -> updateSpreadDescription(SpreadsData.getSpiritSpreads(context))
            else -> updateSpreadDescription(listOf())
        }

        requireView().findViewById<RecyclerView>(R.id.rv).also {
            it.layoutManager = LinearLayoutManager(context)
            // The tap handler adds the spread screen instead of replacing, so this list stays
            // underneath and reappears when the back stack pops.
            it.adapter = Adapter(spreadList) { data ->
                fragmentManager?.beginTransaction()
                    ?.add(R.id.containerTop, SpreadFragment.newInstance(data))
                    ?.addToBackStack(null)
                    ?.commit()
            }
        }
    }

    /**
     * For each spread, scans spreadTypes in order and stops at the first uuid match. The models
     * are changed in place and returned as the same objects. A spread with no matching type keeps
     * its own name and description. Cost is spreads times types.
     */
    private fun updateSpreadDescription(list: List<SpreadModel>): List<SpreadModel> {
        val spreadTypes: List<SpreadTypeModel> = App.getInstance().spreadTypes
        return list.map { spreadModel ->
            for (spreadType in spreadTypes) {
                Log.d("forEach", "updateSpreadDescription: spreadModel.name == ${spreadModel.name}")

                if (spreadType.uuid == spreadModel.uuid) {
                    Log.d("forEach", "updateSpreadDescription: it.uuid == spreadModel.uuid")
                    spreadModel.name = spreadType.name
                    spreadModel.description = spreadType.shortDescription
                    break
                }
            }
            spreadModel
        }
    }

    companion object {
        private const val ARG_TITLE = "ARG_TITLE"

        @JvmStatic
        fun newInstance(title: String) =
            SpreadListFragment().apply {
                // The title goes into the arguments bundle, which Android restores when the
                // fragment is recreated, so onViewCreated can read it again.
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                }
            }
    }

    /**
     * Rows of SpreadListFragment: each spread's illustration, name and description; a tap reports the
     * spread.
     */
    private class Adapter(
            private val list: List<SpreadModel>,
            private val listener: (SpreadModel) -> Unit
    ) : RecyclerView.Adapter<Adapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivSpread: ImageView = view.findViewById(R.id.ivSpread)
            val tvName: TextView = view.findViewById(R.id.tvName)
            val tvDescription: TextView = view.findViewById(R.id.tvDescription)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_spread, parent, false)
        )

        override fun getItemCount() = list.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = list[holder.adapterPosition]
            holder.ivSpread.setImageResource(item.imgRes)
            holder.tvName.text = item.name
            holder.tvDescription.text = item.description
            // The click listener is set on every bind, so a recycled row reports the item it shows
            // now rather than an earlier one.
            holder.itemView.setOnClickListener { listener(item) }
        }
    }
}
