/*
 * Keeps the in-memory queue of pending vibes and writes its size to default shared preferences
 * under PREF_VIBE_COUNT after every change. This lets a count be reported before the list is
 * loaded. refreshFromRest replaces the list with the server's and starts fetching each video.
 * consumeVibe drops one entry and acknowledges it to the server. Rx results are observed on the
 * main thread, so the list is changed there.
 */
package com.welratec.android.vibes

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import com.welratec.android.rest.Api
import com.welratec.android.rest.pojo.response.vibe.VibePushModel
import com.welratec.android.utils.Utils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class VibeManager(val context: Context) {

    companion object{
        private val TAG = "VibeManager"
        private const val PREF_VIBE_COUNT = "PREF_VIBE_COUNT"
    }

    /**
     * This returns the backing list itself, so callers see later removals made by consumeVibe and
     * replacements made by refreshFromRest.
     */
    fun getRemainingVibes(): List<VibePushModel> = mutableVibes
    /**
     * With an empty list this falls back to the stored size. After a process restart, before a
     * refresh succeeds, it can report, for example, 3 while getRemainingVibes() is still empty.
     */
    fun getVibesCount() = if (mutableVibes.isEmpty()) prefs.getInt(PREF_VIBE_COUNT,0) else mutableVibes.size
    private val mutableVibes  = ArrayList<VibePushModel>()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    fun addVibe(vibe: VibePushModel){
        mutableVibes.add(vibe)
        prefs.edit().putInt(PREF_VIBE_COUNT,mutableVibes.size).apply()
    }

    fun consumeVibe(vibeId: Int): Disposable {

        // Only the first entry with a matching id is removed. An unknown id leaves the list
        // unchanged, but the size is still rewritten and the acknowledgement is still sent.
        mutableVibes.firstOrNull {
            it.id == vibeId
        }?.let {
            mutableVibes.remove(it)
        }

        prefs.edit().putInt(PREF_VIBE_COUNT,mutableVibes.size).apply()

        return Api.getInstance().vibes()
            .ackVibe(vibeId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({
                s -> Log.d(TAG, "consumeVibe: s $s")
            },{
                // A failed acknowledgement is only printed, and the vibe stays removed locally.
                e -> e.printStackTrace()
            })
    }

    /**
     * Reports the cached count at once, then again after loading the vibes from the server.
     */
    fun refreshFromRest(callback: (Int,Boolean) -> Unit): Disposable{
        // This first report uses whatever count is available now. The boolean is true only after a
        // successful load, and a failure reports again with false.
        callback(getVibesCount(),false)
        return Api.getInstance().vibes()
            .userVibes(false, true, null, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                list -> Log.d(TAG, "refreshFromRest: ${list.size}")
                // The server list replaces the local one rather than merging, so vibes added
                // through addVibe and missing from the response are dropped.
                mutableVibes.clear()
                mutableVibes.addAll(list)
                prefs.edit().putInt(PREF_VIBE_COUNT,mutableVibes.size).apply()
                list.forEach {
                    // The callback is empty, so nothing waits for these loads and the second
                    // report follows right after they are started.
                    Utils.loadVideo(context,it.vibe?.getVideoPath(context),it.vibe?.getVideoUrl(context)){
                        file ->
                    }
                }
                callback(getVibesCount(),true)
            },{
                e -> callback(getVibesCount(),false)
                e.printStackTrace()
            })
    }
}
