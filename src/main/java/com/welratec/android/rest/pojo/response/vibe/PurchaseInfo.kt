/*
 * Holds a store purchase item's price, name, id, store id and type.
 */
package com.welratec.android.rest.pojo.response.vibe

data class PurchaseInfo(
    val price: Int? = null,
    val name: String? = null,
    val id: Int? = null,
    val storeId: String? = null,
    val type: String? = null
)
