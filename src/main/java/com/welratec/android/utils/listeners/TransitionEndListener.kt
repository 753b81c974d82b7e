/*
 * Adapts an androidx Transition listener to a single callback that runs whenever a transition
 * ends; start, pause, resume and cancel are ignored.
 */
package com.welratec.android.utils.listeners

import androidx.transition.Transition

class TransitionEndListener(val end: () -> Unit) : Transition.TransitionListener {
    override fun onTransitionEnd(transition: Transition) {
        end.invoke()
    }

    override fun onTransitionResume(transition: Transition) {
    }

    override fun onTransitionPause(transition: Transition) {
    }

    override fun onTransitionCancel(transition: Transition) {
    }

    override fun onTransitionStart(transition: Transition) {
    }
}
