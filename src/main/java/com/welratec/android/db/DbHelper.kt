/*
 * Wraps the DAO from the application singleton in RxJava calls. Reads are subscribed on the IO
 * scheduler and observed on the Android main thread, and each result is handed to the caller's
 * callback. Each read returns a Disposable that the caller can dispose to drop a pending callback.
 * The read error handlers are empty, so on a failure no callback is made. Writes run as
 * Completables on the IO scheduler and return nothing, so callers cannot wait for them or cancel
 * them. A saved reading is a header row plus card rows linked by readingId, and the daily cards
 * reuse the card table under one fixed readingId.
 */
package com.welratec.android.db

import com.welratec.android.App
import com.welratec.android.model.CardSpreadModel
import com.welratec.android.model.SavedReading
import com.welratec.android.model.YesNoResponse
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

object DbHelper {

    fun getSavedQuestions(callback: (ArrayList<YesNoResponse>) -> Unit): Disposable {
        return App.getInstance().database.tarotDao().getAllYesNo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // asReversed gives a reversed view of the DAO list, and ArrayList copies it
                    // into the mutable type the callback takes; the query has no ORDER BY, so what
                    // is reversed is the order Room returns.
                    callback(ArrayList(it.asReversed()))
                }, {})
    }

    fun getSavedReadings(callback: (ArrayList<SavedReading>) -> Unit): Disposable {
        return App.getInstance().database.tarotDao().getAllReadings()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    callback(ArrayList(it.asReversed()))
                }, {})
    }

    fun getSavedYesNoCount(callback: (Int) -> Unit): Disposable {
        return App.getInstance().database.tarotDao().getYesNoCount()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    callback(it)
                }, {})
    }

    fun getSavedReadingsCount(callback: (Int) -> Unit): Disposable {
        return App.getInstance().database.tarotDao().getReadingsCount()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    callback(it)
                }, {})
    }

    fun getSavedReadingData(readingId: Int, callback: (ArrayList<CardSpreadModel>) -> Unit): Disposable {
        return App.getInstance().database.tarotDao().getReadingsData(readingId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    callback(ArrayList(it))
                }, {})
    }

    fun saveQuestion(data: YesNoResponse) {
        // The insert runs on an IO thread, because Room rejects blocking DAO calls on the main
        // thread.
        Completable.fromAction {
            App.getInstance().database.tarotDao().insertYesNo(data)
        }.subscribeOn(Schedulers.io()).subscribe()
    }

    fun saveReading(data: SavedReading, content: ArrayList<CardSpreadModel>) {
        Completable.fromAction {
            val dao = App.getInstance().database.tarotDao()
            val readingId = dao.insertReadingDescription(data)
            // insertReadingDescription returns the new row id as a Long. Each card is changed in
            // place to carry that id as an Int, so the caller's own objects end up holding it too.
            dao.insertReadingData(content.map {
                it.readingId = readingId.toInt()
                it
            })
        }.subscribeOn(Schedulers.io()).subscribe()
    }

    fun deleteYesNo(data: YesNoResponse) {
        Completable.fromAction {
            App.getInstance().database.tarotDao().deleteYesNo(data)
        }.subscribeOn(Schedulers.io()).subscribe()
    }

    fun deleteReading(data: SavedReading) {
        Completable.fromAction {
            val dao = App.getInstance().database.tarotDao()
            dao.deleteReading(data)
            // Card rows are matched by the header's id value, which is read from the object passed
            // in, so deleting the header row first still leaves the key for this delete.
            dao.deleteReadingData(data.id)
        }.subscribeOn(Schedulers.io()).subscribe()
    }

    // Today's tarot cards are stored under reading id -1
    fun saveTodayTarot(cards: ArrayList<CardSpreadModel>) {
        Completable.fromAction {
            val dao = App.getInstance().database.tarotDao()
            dao.insertReadingData(cards.map {
                it.readingId = -1
                it
            })
        }.subscribeOn(Schedulers.io()).subscribe()
    }

    /**
     * Reads the same readingId bucket that saveTodayTarot and deleteTodayTarot use.
     */
    fun getTodayTarot(callback: (ArrayList<CardSpreadModel>) -> Unit): Disposable {
        return App.getInstance().database.tarotDao().getReadingsData(-1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    callback(ArrayList(it))
                }, {})
    }

    /**
     * There is no observeOn here, so the optional callback runs on the IO thread after the delete
     * completes, not on the main thread.
     */
    fun deleteTodayTarot(callback: (() -> Unit)? = null): Disposable {
        return Completable.fromAction {
            App.getInstance().database.tarotDao().deleteReadingData(-1)
        }.subscribeOn(Schedulers.io()).subscribe { callback?.invoke() }
    }

}
