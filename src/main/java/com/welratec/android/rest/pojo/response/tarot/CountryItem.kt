/*
 * Country entry whose three fields all default to null, so any of them may be absent.
 */
package com.welratec.android.rest.pojo.response.tarot

data class CountryItem(val value: String? = null, val name: String? = null, val info: String? = null)
