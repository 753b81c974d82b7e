package com.welratec.android.model

import com.welratec.android.R

import java.io.Serializable

/**
 * layoutRes and size have no defaults, so callers skipping description or imgRes must pass them by
 * name.
 */
class SpreadModel(val uuid: String,
                  var name: String,
                  var description: String = "This spread will be helpful in providing guidance with complicated situations and dilemmas.",
                  val imgRes: Int = R.drawable.card_back,
                  val layoutRes: Int,
                  val size: Int) : Serializable
