/*
 * Adapts an Animator listener to a single callback that runs on every animation end; start, repeat
 * and cancel events are ignored.
 */
package com.welratec.android.utils.listeners

import android.animation.Animator

class AnimationEndListener(val end: () -> Unit) : Animator.AnimatorListener {
    override fun onAnimationEnd(animation: Animator?) {
        end.invoke()
    }

    override fun onAnimationRepeat(animation: Animator?) {
    }

    override fun onAnimationCancel(animation: Animator?) {
    }

    override fun onAnimationStart(animation: Animator?) {
    }
}
