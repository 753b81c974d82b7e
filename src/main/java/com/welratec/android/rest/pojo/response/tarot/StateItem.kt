/*
 * State option with a non-null value and name, Serializable so it can sit inside
 * CountryStateOption.
 */
package com.welratec.android.rest.pojo.response.tarot

import java.io.Serializable

data class StateItem(val value: String, val name: String) : Serializable
