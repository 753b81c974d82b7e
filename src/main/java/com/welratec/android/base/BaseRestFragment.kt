/*
 * Gives subclasses a CompositeDisposable for Rx subscriptions. It is disposed in onDestroy and
 * replaced with a fresh one when a view is created after disposal.
 */
package com.welratec.android.base

import android.os.Bundle
import android.view.View

import io.reactivex.disposables.CompositeDisposable

abstract class BaseRestFragment: BaseFragment() {

    var disposables = CompositeDisposable()
        protected set

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (disposables.isDisposed)
            disposables = CompositeDisposable()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }
}
