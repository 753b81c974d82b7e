/*
 * Plain holder for a spread type: uuid, names and ordered slot labels.
 */
package com.welratec.android.model

class SpreadTypeModel(val uuid: String,
                      val name: String,
                      val shortDescription: String,
                      val slots: List<String>)
