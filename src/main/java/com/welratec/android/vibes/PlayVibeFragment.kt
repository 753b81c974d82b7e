/*
 * Plays the pending vibes one after another in a VideoView, always taking the head of the
 * manager's remaining list. initVideo shows the head's text, loads its video, consumes it through
 * the manager, refreshes the badge and starts playback. Both video completion and the close button
 * call initVideo again for the next item. When no vibes are left, the fragment pops the back
 * stack. Playback is suspended and closeListener is invoked whenever the view is torn down.
 */
package com.welratec.android.vibes

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.welratec.android.App
import com.welratec.android.R
import com.welratec.android.base.BaseRestFragment
import com.welratec.android.main.MainActivity
import com.welratec.android.utils.Utils

class PlayVibeFragment : BaseRestFragment() {

    /**
     * This is invoked from onDestroyView, so it fires however the fragment leaves, whether by a
     * back-stack pop or another route.
     */
    var closeListener: (() -> Unit)? = null
    val manager = App.getInstance().vibeManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_play_vibe,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initVideo()
        requireView().findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            // The close button skips to the next vibe while any remain and only closes once none
            // are left. The current vibe was already consumed when its video loaded, so this count
            // covers only unplayed ones.
            if (manager.getVibesCount() > 0){
                requireView().findViewById<VideoView>(R.id.videoView).stopPlayback()
                initVideo()
            }else{
                fragmentManager?.popBackStack()
            }
        }
    }

    override fun onDestroyView() {
        requireView().findViewById<VideoView>(R.id.videoView).suspend()
        closeListener?.invoke()
        super.onDestroyView()
    }

    private fun initVideo(){
        if (manager.getVibesCount() == 0){
            fragmentManager?.popBackStack()
            return
        }
        // Index 0 is the next unplayed vibe, because consumeVibe removed the one played before it
        // from this same list.
        val model = manager.getRemainingVibes()[0]

        requireView().findViewById<TextView>(R.id.tv).text = model.vibe?.text

        disposables.add(Utils.loadVideo(context,model.vibe?.getVideoPath(requireContext()),model.vibe?.getVideoUrl(requireContext())){
            file ->

            // Preload the next vibe's video while the current one plays
            if (manager.getVibesCount() > 1) {
                val nextVibe = manager.getRemainingVibes()[1]
                disposables.add(Utils.loadVideo(context,nextVibe.vibe?.getVideoPath(requireContext()),nextVibe.vibe?.getVideoUrl(requireContext())){})
            }

            val videoView = requireView().findViewById<VideoView>(R.id.videoView)
            // A vibe is consumed and acknowledged once its video is ready, not when playback
            // finishes. The !! throws if the model has no id.
            manager.consumeVibe(model.id!!)
            (activity as? MainActivity)?.updateInAppBadge(manager.getVibesCount().toLong(), 3)
            // A path that starts with "http" is handed over as a URI, and any other path is
            // treated as a local file path.
            if (file?.path?.startsWith("http") == true){
                videoView.setVideoURI(Uri.parse(file?.path))
            }else{
                videoView.setVideoPath(file?.path)
            }

            videoView.setOnCompletionListener {
                Log.d(TAG, "initVideo: OnCompletion")
                // The count is read after this vibe was consumed. With two vibes, the first
                // completion sees 1 and plays the second. The second sees 0, so nothing happens
                // and the view stays until it is closed.
                if (App.getInstance().vibeManager.getVibesCount() > 0){
                    videoView.stopPlayback()
                    initVideo()
                }
            }
            videoView.start()
        })
    }

}
