/*
 * Declares a file-private string key for a title argument.
 */
package com.welratec.android.main

private const val ARG_TITLE = "ARG_TITLE"
