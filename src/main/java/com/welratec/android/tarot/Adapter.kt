package com.welratec.android.tarot

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welratec.android.R
import com.welratec.android.model.SpreadModel

/**
 * Rows of SpreadListFragment: each spread's illustration, name and description; a tap reports the
 * spread.
 */
class Adapter(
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
        holder.itemView.setOnClickListener { listener(item) }
    }
}
