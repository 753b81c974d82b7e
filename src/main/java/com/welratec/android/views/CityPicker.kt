/*
 * Shows a searchable list of countries or, when its arguments carry a country code, of cities in
 * that country, and passes the tapped entry to a callback before dismissing. Each change to the
 * search text disposes any pending request and starts a new one on the io scheduler. The result
 * arrives on the main thread, replaces the parallel item and title lists, and refreshes the
 * adapter. The adapter holds the same titles list object, so that list is cleared and refilled in
 * place rather than reassigned.
 */
package com.welratec.android.views

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welratec.android.App
import com.welratec.android.R
import com.welratec.android.rest.Api
import com.welratec.android.rest.pojo.response.tarot.CityItem
import com.welratec.android.rest.pojo.response.tarot.CountryItem
import com.welratec.android.utils.Const

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.dialog_city_picker.view.*
import kotlinx.android.synthetic.main.item_city_picker.view.*

class CityPicker : DialogFragment() {
    // Holds the search in flight. Both handlers set it back to null, so a later dispose call only
    // ever hits a live request or nothing.
    private var disposable: Disposable? = null
    private lateinit var adapter: Adapter

    // Shared by reference with the adapter, and index-aligned with listData: row n shows title n
    // and returns item n.
    private var listTitles = ArrayList<String?>()
    // Holds raw CountryItem or CityItem objects; the click handler casts them back according to
    // countryCode.
    private var listData = ArrayList<Any>()
    // Without a country code the picker lists countries, otherwise cities of that country
    var countryCode: String?=null
    var cityListener: ((CityItem) -> Unit)? = null
    var countryListener: ((CountryItem) -> Unit)? = null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = View.inflate(context, R.layout.dialog_city_picker, null)
        // Overwrites any value assigned to the property earlier; with no arguments it becomes null
        // and the picker lists countries.
        countryCode=arguments?.getString(ARG_PARAM1)
        // If the matching listener is null, a tap only dismisses the dialog.
        adapter = Adapter(listTitles) { position ->
            if (countryCode == null) {
                this.countryListener?.invoke(listData[position] as CountryItem)
            } else {
                this.cityListener?.invoke(listData[position] as CityItem)
            }
            dismiss()
        }
        view.rwCities.layoutManager = LinearLayoutManager(view.context)
        view.rwCities.adapter = adapter
        view.etSearch.addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                startSearch(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
        if (countryCode == null){
            view.etSearch.setHint(R.string.hint_country_picker)
        }
        // Deferred until the view is attached, so focus and the soft keyboard have a window to act
        // on.
        view.etSearch.post {
            view.etSearch.requestFocus()

            (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(view.etSearch, InputMethodManager.SHOW_IMPLICIT)

        }
        return AlertDialog.Builder(context)
                .setView(view)
                .create()
    }

    override fun onDestroyView() {
        // Drops a pending response so it cannot refill the list or notify the adapter after the
        // view is gone.
        disposable?.dispose()
        if (listTitles.size > 0) {
            listTitles.clear()
        }

        super.onDestroyView()
    }

    private fun startSearch(query: String) {
        Log.d(TAG, "startSearch: ")
        // Only the latest text wins: typing "Pa" then "Par" quickly discards the "Pa" response if
        // it has not arrived yet.
        disposable?.dispose()

        getData(query)
    }

    private fun getData(query: String) {
        // While the fragment is detached, no request is started and the list keeps its last
        // contents.
        if (!this.isDetached)
            if (countryCode == null) {
                getCountries(query)
            }else{
                // The else branch has already seen countryCode non-null.
                getCities(countryCode!!, query)
            }

    }

    fun getCountries(query: String){
        disposable = Api.getInstance().tarot().findCountry(query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    Log.d(TAG, "getData: response $response")
                    listData.clear()
                    listData.addAll(response)
                    listTitles.clear()
                    // Countries are titled by name; the city branch below uses nameWithRegion.
                    listTitles.addAll(response.map { it.name })
                    adapter.notifyDataSetChanged()
                    disposable = null
                }, { err ->
                    disposable = null
                    // Only the no-connection error offers a retry, which reruns the same query and
                    // stores a new disposable. Other errors are only logged, and the list keeps
                    // its previous results.
                    if (err.message != null && err.message.equals(Const.MESSAGE_NO_CONNECTION)) {
                        App.getInstance().showNoConnectionDialog(Action

                        {
                            getCountries(query)
                        }, null, context
                        )
                    }
                    Log.d(TAG, "startSearch: error = " + err.message)
                })
    }

    fun getCities(countryCode: String, query: String) {
        disposable = Api.getInstance().tarot().findCity(countryCode, query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    Log.d(TAG, "getData: response $response")
                    listData.clear()
                    listData.addAll(response)
                    listTitles.clear()
                    // Clearing both lists before refilling keeps their indices aligned with the
                    // response order.
                    listTitles.addAll(response.map { it.nameWithRegion })
                    adapter.notifyDataSetChanged()
                    disposable = null
                }, { err ->
                    disposable = null
                    if (err.message != null && err.message.equals(Const.MESSAGE_NO_CONNECTION)) {
                        App.getInstance().showNoConnectionDialog(Action

                        {
                            getCities(countryCode, query)
                        }, null, context
                        )
                    }
                    Log.d(TAG, "startSearch: error = " + err.message)
                })
    }

    // The adapter renders titles only. Clicks report an index that the fragment resolves against
    // listData.
    private class Adapter(var list: ArrayList<String?>, val listener: (Int) -> Unit) : RecyclerView.Adapter<Adapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Adapter.ViewHolder {
            val inflate =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_city_picker, parent, false);
            return ViewHolder(inflate);
        }

        override fun getItemCount(): Int {
            return list.size;
        }


        override fun onBindViewHolder(holder: Adapter.ViewHolder, position: Int) {
            holder.tv.text = list[position]
            holder.itemView.setOnClickListener {
                // The position is read when the click happens rather than at bind time, since rows
                // may have moved since binding; a row waiting for its next layout has none.
                if (holder.adapterPosition != RecyclerView.NO_POSITION) listener.invoke(holder.adapterPosition)
            }
        }

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * The !! makes holder creation throw if the row layout lacks tvCityName.
             */
            val tv = view.tvCityName!!
        }

    }

    companion object {
        private const val TAG = "CityPicker"
        private const val ARG_PARAM1 = "ARG_PARAM1"

        @JvmStatic
        fun newInstance(countryCode: String): CityPicker {
            val fragment = CityPicker()
            val args = Bundle()
            args.putString(ARG_PARAM1, countryCode)
            fragment.arguments= args
            return fragment
        }
    }



}
