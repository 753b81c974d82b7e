/*
 * Shows a searchable list of countries in a dialog and reports the one the user taps. newInstance
 * stores the list in the fragment's arguments, and onCreateDialog reads it back and builds an
 * Adapter over it. The search field calls Adapter.filter on every keystroke, which rebuilds the
 * visible rows. A tap passes the option to countryListener and then closes the dialog.
 */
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
import com.welratec.android.rest.pojo.response.tarot.CountryStateOption

class CountryPicker : DialogFragment() {

    private var countries: ArrayList<CountryStateOption>? = null
    private lateinit var adapter: Adapter

    /**
     * Set by the caller and not kept in arguments; while it is null, a tap only dismisses the
     * dialog.
     */
    var countryListener: ((CountryStateOption) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(context).setView(
            View.inflate(context, R.layout.dialog_city_picker, null).apply {
                // The fragment must be created through newInstance with a non-null list, or this
                // cast or the following !! fails.
                countries = arguments?.getSerializable(ARG_PARAM1) as ArrayList<CountryStateOption>
                adapter = Adapter(countries!!,
                    {item -> countryListener?.let { it(item) }; dismiss() }
                )
                findViewById<RecyclerView>(R.id.rwCities).layoutManager =
                    LinearLayoutManager(context)
                findViewById<RecyclerView>(R.id.rwCities).adapter = adapter
                findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher{
                    override fun afterTextChanged(s: Editable?) {

                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // Runs on every edit, so the shown rows always match the current search
                        // text.
                        adapter.filter(s.toString())
                    }
                })
                findViewById<EditText>(R.id.etSearch).setHint(R.string.hint_country_picker)
                // Get focus to searchEditText and open keyboard
                findViewById<EditText>(R.id.etSearch).post {
                    findViewById<EditText>(R.id.etSearch).requestFocus()
                    (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(
                        findViewById<EditText>(R.id.etSearch),
                        InputMethodManager.SHOW_IMPLICIT
                    )
                }
            }
        ).create()
    }

    private class Adapter(
        var list: ArrayList<CountryStateOption>,
        val listener: (CountryStateOption) -> Unit
    ) : RecyclerView.Adapter<Adapter.ViewHolder>() {

        /**
         * Starts empty, so no rows show until the user types a search term.
         */
        var listFiltered = ArrayList<CountryStateOption>()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_city_picker, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return listFiltered.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tv.text = listFiltered[position].name
            holder.itemView.setOnClickListener {
                // Reads adapterPosition at tap time, because filtering may have changed which item
                // sits at the position this row was bound to.
                listener(listFiltered[holder.adapterPosition])
            }
        }

        /**
         * Keeps options whose name contains the text, ignoring case; for example, "ger" keeps
         * "Germany" and "Niger". Empty text hides every row rather than showing all of them. Every
         * name must be non-null, or the !! throws.
         */
        fun filter(text: String) {
            if (text.isEmpty()) {
                listFiltered.clear()
            } else {
                var filtered = list.filter { option -> option.name!!.contains(text, ignoreCase = true) }
                listFiltered = ArrayList(filtered)
            }
            notifyDataSetChanged()
        }


        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tv: TextView = view.findViewById(R.id.tvCityName)
        }
    }

    companion object {
        private const val ARG_PARAM1 = "ARG_PARAM1"
        private const val TAG = "CountryPicker"


        @JvmStatic
        fun newInstance(data: ArrayList<CountryStateOption>?) =
            CountryPicker().apply {
                // Keeping the list in arguments lets the fragment get it back when the system
                // recreates it.
                arguments = Bundle().apply {
                    putSerializable(ARG_PARAM1, data)
                }
            }
    }
}
