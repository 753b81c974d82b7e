/*
 * Shows a tarot spread reading as a list of card slots, each with its card image, names and texts,
 * plus a trailing save button when the reading is not already saved, and a banner ad for users who
 * get ads. newInstance packs the title, description, uuid, saved flag and card list into the
 * arguments, and onViewCreated reads them back. It then requests bitmaps sized by
 * calculateCardWidth and builds the Adapter once they arrive. Pressing the save button runs a
 * lambda that counts saved readings and then either shows a premium dialog or stores the reading
 * and confirms it.
 */
package com.welratec.android.tarot

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.welratec.android.R
import com.welratec.android.base.BaseRestFragment
import com.welratec.android.db.DbHelper
import com.welratec.android.main.MainActivity
import com.welratec.android.model.CardSpreadModel
import com.welratec.android.model.SavedReading
import com.welratec.android.utils.DialogUtils
import com.welratec.android.utils.TarotUtils

class SpreadReadingFragment : BaseRestFragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_spread_reading, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ")

        getView()!!.findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            fragmentManager?.popBackStack()
        }
        // If the argument is missing or not an ArrayList, the safe cast yields null, nothing is
        // loaded and the list stays empty, but ads are still set up below.
        val data = (arguments?.getSerializable(ARG_DATA) as? ArrayList<CardSpreadModel>)
        if (data != null) {
            // Bitmaps load asynchronously, so the title and list are set up only once they arrive,
            // in the same order as data.
            // Kept in disposables, so a screen closed before the bitmaps arrive gets no callback.
            disposables.add(TarotUtils.getCardBitmapsByNames(getView()!!.findViewById<RecyclerView>(R.id.rv).context, data.map {
                // Names are mapped in list order, so bitmaps[i] belongs to data[i], which is how
                // onBindViewHolder pairs them.
                it.tarotCard.nameEnglish
            }.toTypedArray(), calculateCardWidth()) { bitmaps ->
                getView()!!.findViewById<TextView>(R.id.tvTitle).text = arguments?.getString(ARG_TITLE)

                with(getView()!!.findViewById<RecyclerView>(R.id.rv)) {
                    layoutManager = LinearLayoutManager(this@SpreadReadingFragment.context)
                    // The saved flag defaults to false, so the save button row is present unless
                    // the screen was opened for a saved reading.
                    adapter = Adapter(data, bitmaps, arguments?.getBoolean(ARG_SAVED) ?: false) {
                        DbHelper.getSavedReadingsCount { count ->
                            Log.d(TAG, "onViewCreated: getSavedReadingsCount $count")
                            // The limit of 100 applies only while the activity reports that ads
                            // are shown; otherwise saving is never blocked here.
                            val needShowMaxReadingsDialog = count >= 100 &&
                                    (activity as MainActivity).needShowAds()
                            if (needShowMaxReadingsDialog) {
                                DialogUtils.goPremiumDialog(
                                        this@SpreadReadingFragment.context,
                                        getString(R.string.dialog_message_max_spreads),
                                        R.string.dialog_title_max_spreads
                                )
                                // Leaves only the count callback, so the reading is not stored
                                // when the limit dialog appears.
                                return@getSavedReadingsCount
                            }
                            // The title comes from the TextView filled from ARG_TITLE; description
                            // and uuid must be present, which newInstance always ensures.
                            DbHelper.saveReading(SavedReading(
                                    System.currentTimeMillis(),
                                    getView()!!.findViewById<TextView>(R.id.tvTitle).text.toString(),
                                    arguments?.getString(ARG_DESCRIPTION)!!,
                                    arguments?.getString(ARG_UUID)!!
                            ), data)
                            DialogUtils.infoDialog(
                                    this@SpreadReadingFragment.context,
                                    getString(R.string.dialog_message_save_yes_no_answer),
                                    R.string.dialog_title_save_yes_no_answer
                            )
                        }
                    }
                }
            })
        }
        initAds()
    }

    /**
     * Returns 23% of the screen width minus 32dp, e.g. 1080 px wide at density 3: 1080 − 96 = 984,
     * 984 × 0.23 = 226.32, truncated to 226.
     */
    private fun calculateCardWidth(): Int {
        val screensMaxWidth = with(resources.displayMetrics) {
            val verticalScrollBarWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32F, this)
            widthPixels - verticalScrollBarWidth
        }
        val spreadImageWeight = 0.23
        return (screensMaxWidth * spreadImageWeight).toInt()
    }

    private fun initAds() {
        // Shows and loads the banner for users who get ads and hides it for everyone else.
        val needShownAds = (activity as MainActivity).needShowAds()

        if (needShownAds) {
            with(getView()!!.findViewById<AdView>(R.id.adView)) {
                visibility = View.VISIBLE
                val adRequest = AdRequest.Builder()
                        .build()
                loadAd(adRequest)
            }
        } else {
            getView()!!.findViewById<AdView>(R.id.adView).visibility = View.GONE
        }
    }

    companion object {
        private const val ARG_TITLE = "ARG_TITLE"
        private const val ARG_DESCRIPTION = "ARG_DESCRIPTION"
        private const val ARG_UUID = "ARG_UUID"
        private const val ARG_SAVED = "ARG_SAVED"
        private const val ARG_DATA = "ARG_DATA"

        @JvmStatic
        fun newInstance(title: String, description: String, uuid: String, data: ArrayList<CardSpreadModel>, isSaved: Boolean = false) = SpreadReadingFragment().apply {
            arguments = Bundle().apply {
                Log.d(TAG, "newInstance: ")
                putString(ARG_TITLE, title)
                putString(ARG_DESCRIPTION, description)
                putString(ARG_UUID, uuid)
                putBoolean(ARG_SAVED, isSaved)
                putSerializable(ARG_DATA, data)
            }
        }
    }

    /**
     * Binds one row per card and, when isSaved is false, one extra button row after them whose
     * click runs listener.
     */
    class Adapter(
            var list: List<CardSpreadModel>,
            val bitmaps: Array<Bitmap>,
            val isSaved: Boolean,
            val listener: (() -> Unit)
    ) : RecyclerView.Adapter<Adapter.ViewHolder>() {

        /**
         * The view type is the layout id itself, which onCreateViewHolder inflates directly;
         * position list.size exists only when the button row is counted.
         */
        override fun getItemViewType(position: Int) = when (position) {
            list.size -> R.layout.item_button
            else -> R.layout.item_spread_reading
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context)
                    .inflate(viewType, parent, false))
        }

        /**
         * E.g. 3 cards, not saved: 4 items, positions 0–2 are cards and 3 is the button.
         */
        override fun getItemCount() = list.size + if (!isSaved) 1 else 0

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (position != list.size) {
                val item = list[holder.adapterPosition]
                holder.tvTitle?.text = item.slotName
                holder.tvSubtitle?.text = item.tarotCard.name
                holder.tvSubtitle2?.text = item.smallText
                holder.tvDescription?.text = item.description
                holder.ivCard?.setImageBitmap(bitmaps[holder.adapterPosition])
                holder.ivCard?.rotation = item.tarotCard.rotation
            } else {
                with(holder.btn) {
                    // A non-null background marks a button not yet pressed. On click the
                    // background is cleared, the text becomes the saved label, listener runs once
                    // and the click handler is removed. A rebound button whose background is
                    // already null gets no handler.
                    if (this?.background != null) {
                        setOnClickListener {
                            it.background = null
                            text = context.getString(R.string.saved)
                            setTextColor(ContextCompat.getColor(context, R.color.charcoal_grey))
                            listener()
                            it.setOnClickListener(null)
                        }
                    }
                }
            }
        }

        /**
         * Every id is looked up whichever layout was inflated, and those absent from it come back
         * null, hence the safe calls in onBindViewHolder.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
            val tvSubtitle = view.findViewById<TextView>(R.id.tvSubtitle)
            val tvSubtitle2 = view.findViewById<TextView>(R.id.tvSubtitle2)
            val tvDescription = view.findViewById<TextView>(R.id.tvDescription)
            val ivCard = view.findViewById<ImageView>(R.id.ivCard)
            val btn = view.findViewById<TextView>(R.id.btn)
        }
    }
}
