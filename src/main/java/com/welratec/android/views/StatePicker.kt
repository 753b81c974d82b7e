package com.welratec.android.views

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welratec.android.R
import com.welratec.android.rest.pojo.response.tarot.StateItem
import java.util.ArrayList

/**
 * StatePicker is a dialog to choose a state based on a search input.
 *
 * It consists of a [RecyclerView] displaying the states matching the query and an edit text used to
 * match the user string query with the available state names.
 * The picker automatically shows the keyboard when is shown.
 *
 * Whenever the user selects a state the picker is automatically closed and the
 * chosen [StateItem] is passed to [stateListener].
 */
class StatePicker : DialogFragment() {

    private var states: ArrayList<StateItem>  ?= null

    private lateinit var adapter: Adapter

    // ----------------------------------------------------
    // Properties
    // ----------------------------------------------------

    /**
     * Listener called as soon as the user chose a state in the picker.
     */
    var stateListener: ((item: StateItem) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val root = View.inflate(context, R.layout.dialog_city_picker, null)

        // The list is read from the arguments set by newInstance, so it is rebuilt from them
        // whenever the dialog is recreated.
        states = arguments?.getSerializable(ARG_PARAM1) as ArrayList<StateItem>
        /*
         * Set up the recycler with the full list data.
         */
        adapter = Adapter(states!!) {
            // Hand the chosen item to the listener and close the picker.
            stateListener?.invoke(it)
            dismiss()
        }
        root.findViewById<RecyclerView>(R.id.rwCities).layoutManager = LinearLayoutManager(root.context)
        root.findViewById<RecyclerView>(R.id.rwCities).adapter = adapter

        root.findViewById<EditText>(R.id.etSearch)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
                override fun afterTextChanged(s: Editable?) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    adapter.filter(s.toString())
                }
            })

        root.findViewById<EditText>(R.id.etSearch).setHint(R.string.hint_country_picker)

        // Focus the search field and open the keyboard
        root.findViewById<EditText>(R.id.etSearch).post {
            root.findViewById<EditText>(R.id.etSearch).requestFocus()
            (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.apply {
                showSoftInput(root.findViewById(R.id.etSearch), InputMethodManager.SHOW_IMPLICIT)
            }
        }

        return AlertDialog.Builder(context)
            .setView(root)
            .create()
    }

    // ----------------------------------------------------
    // Adapter
    // ----------------------------------------------------

    /**
     * Filtering adapter.
     */
    private class Adapter(
        var list : ArrayList<StateItem>,
        val listener: (state: StateItem) -> Unit,
    ) : RecyclerView.Adapter<Adapter.ViewHolder>() {

        // Display data.
        var listFiltered = ArrayList<StateItem>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_city_picker, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int = listFiltered.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tv.text = listFiltered[position].name
            holder.itemView.setOnClickListener {
                // Reads the position at click time rather than the bound one, because filtering
                // can move this holder to another item after it was bound. Until the next layout
                // after a filter the holder has no position, and the tap is ignored.
                if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val item = listFiltered[holder.adapterPosition]
                listener.invoke(item)
            }
        }

        /**
         * Filter the content displayed; an empty query shows nothing.
         */
        fun filter(text : String) {

            // An empty query clears the display instead of restoring the full list. The picker
            // starts empty and shows rows only once something is typed.
            if (text.isEmpty()) {
                listFiltered.clear()
            } else {
                listFiltered = ArrayList()
                list.forEach {
                    // Case-insensitive substring match, so the query "ne" matches both "Maine" and
                    // "Nevada".
                    if (it.name.contains(text, true)) {
                        listFiltered.add(it)
                    }
                }
            }
            // Any query can replace the whole filtered list, so every row is refreshed rather than
            // only the changed ones.
            notifyDataSetChanged()
        }


        class ViewHolder(v : View) : RecyclerView.ViewHolder(v) {
            val tv : TextView = v.findViewById(R.id.tvCityName)
        }
    }

    // ----------------------------------------------------
    // Builder
    // ----------------------------------------------------

    companion object {

        /**
         * The same key is used to write the list in newInstance and to read it in onCreateDialog.
         */
        private const val ARG_PARAM1 = "ARG_PARAM1"
        private const val TAG = "StatePicker"

        /**
         * Initializes the picker
         */
        @JvmStatic
        fun newInstance(data: ArrayList<StateItem>) =
            StatePicker().apply {
                arguments = Bundle().apply {

                    putSerializable(ARG_PARAM1, data)
                }
            }


    }
}
