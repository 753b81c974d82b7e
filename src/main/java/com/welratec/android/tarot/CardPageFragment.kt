/*
 * Shows one tarot card face on a pager page. The card comes in through the fragment arguments, and
 * its bitmap is loaded at the image view's width and then turned by the card's rotation.
 */
package com.welratec.android.tarot

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.welratec.android.R
import com.welratec.android.base.BaseRestFragment
import com.welratec.android.model.TarotCardModel
import com.welratec.android.utils.TarotUtils

/**
 * One page of today's card pager: the card's face, turned by its rotation. The texts are shown by
 * the pager's owner.
 */
class CardPageFragment : BaseRestFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_card_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a card argument the page returns early and stays blank rather than throwing.
        val card = arguments?.getSerializable(ARG_CARD) as? TarotCardModel ?: return
        val ivCard = view.findViewById<ImageView>(R.id.ivCard)
        // Posting defers the load until after layout, so measuredWidth holds the view's real width
        // instead of 0.
        ivCard.post {
            // The load joins the base fragment's disposables. Only one name is asked for, so the
            // callback reads bitmap 0.
            disposables.add(TarotUtils.getCardBitmapsByNames(context, arrayOf(card.nameEnglish), ivCard.measuredWidth) { bitmaps ->
                ivCard.setImageBitmap(bitmaps[0])
                ivCard.rotation = card.rotation
            })
        }
    }

    companion object {
        private const val ARG_CARD = "ARG_CARD"

        /**
         * The card travels in the arguments Bundle, which the framework restores when it recreates
         * the fragment.
         */
        @JvmStatic
        fun newInstance(card: TarotCardModel) =
            CardPageFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_CARD, card)
                }
            }
    }
}
