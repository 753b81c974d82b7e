/*
 * Detects the soft keyboard on each global layout pass by comparing the root view's height with
 * the height of the view whose id is containerTop; a gap of at least 100 dp counts as shown. The
 * callback fires only when that state changes, starting from hidden.
 */
package com.welratec.android.utils.listeners

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import com.welratec.android.R

class KeyboardListener : ViewTreeObserver.OnGlobalLayoutListener {
    val activity: Activity
    val callback: (Boolean) -> Unit
    private var lastState =  false
    private val keyboardHeight: Float

    constructor(activity: Activity, callback: (Boolean) -> Unit) {
        this.activity = activity
        this.callback = callback
        keyboardHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100F, activity.resources.displayMetrics)
    }

    override fun onGlobalLayout() {
        val top = activity.findViewById<View>(R.id.containerTop)
        val keyboardShown = top.rootView.height - top.height >= keyboardHeight
        if (keyboardShown != lastState) {
            lastState = keyboardShown
            callback(keyboardShown)
        }
    }
}
