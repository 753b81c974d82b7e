/*
 * Country with its list of states; only value may be null, and StateItem is also Serializable.
 */
package com.welratec.android.rest.pojo.response.tarot

import java.io.Serializable

data class CountryStateOption(val value: String?, val name: String, val states: List<StateItem>) : Serializable
