package com.welratec.android.model

import com.welratec.android.R

import java.io.Serializable

/**
 * layout and cards have no defaults, so callers skipping description or landscapeIllustration must
 * pass them by name.
 */
class SpreadModel(id: String,
                  title: String,
                  var description: String = "This spread will be helpful in providing guidance with complicated situations and dilemmas.",
                  landscapeIllustration: Int = R.drawable.card_back,
                  layout: Int,
                  cards: Int) : Serializable {
    val uuid = id
    var name = title
    val imgRes = landscapeIllustration
    val layoutRes = layout
    val size = cards
}
