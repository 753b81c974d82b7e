package com.welratec.android.main

/**
 * Log tag for this file; private, so only code in this file can use it.
 */
private const val TAG = "MainActivity"
