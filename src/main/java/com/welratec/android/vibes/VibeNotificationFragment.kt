/*
 * Shows a banner with a title, subtitle and background image taken from the fragment arguments,
 * and plays the default notification sound. The banner removes itself on tap or after a timer.
 * newInstance puts the three strings into arguments, and onViewCreated reads them back.
 * onDestroyView clears the pending timer and stops the sound, so neither outlives the view.
 */
package com.welratec.android.vibes

import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.welratec.android.App
import com.welratec.android.R
import com.welratec.android.base.BaseRestFragment

class VibeNotificationFragment : BaseRestFragment() {

    companion object{

        const val FRAGMENT_TAG = "VibeNotificationFragment"
        private const val ARG_TITLE = "ARG_TITLE"
        private const val ARG_SUBTITLE = "ARG_SUBTITLE"
        private const val ARG_BG_IMAGE = "ARG_BG_IMAGE"

        /**
         * Null values are stored as they are. A null title or subtitle shows as empty text.
         */
        @JvmStatic
        fun newInstance(title: String?, subtitle: String?, bgUrl: String?) =
            VibeNotificationFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putString(ARG_SUBTITLE, subtitle)
                    putString(ARG_BG_IMAGE, bgUrl)
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notification_vibe,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments, the texts and image keep their layout defaults, but the timer and
        // sound still start.
        arguments?.let {
            requireView().findViewById<TextView>(R.id.tvTitle).text = it.getString(ARG_TITLE)
            requireView().findViewById<TextView>(R.id.tvSubtitle).text = it.getString(ARG_SUBTITLE)

            Log.d(TAG, "onViewCreated: ARG_BG_IMAGE ${it.getString(ARG_BG_IMAGE)}")
            Glide.with(requireView().findViewById<ImageView>(R.id.ivBg).context)
                .load(it.getString(ARG_BG_IMAGE))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(requireView().findViewById<ImageView>(R.id.ivBg))
        }
        initTimer()

        // A tap removes the banner with a plain commit and then calls listener. The timed removal
        // never calls listener.
        view.setOnClickListener {
            fragmentManager?.beginTransaction()
                ?.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                ?.remove(this)?.commit()
            listener?.invoke()
        }
        playSound()
    }

    override fun onDestroyView() {
        // Passing null drops every pending post on this handler. After a tap has already removed
        // the banner, the 7-second removal therefore no longer runs.
        handler.removeCallbacksAndMessages(null)
        // The sound is stopped only if it is still playing when the banner goes away early.
        if (ringtone?.isPlaying == true) ringtone?.stop()
        super.onDestroyView()
    }

    var listener: (() -> Unit)? = null
    /**
     * The no-argument constructor binds the handler to the looper of the thread that creates the
     * fragment.
     */
    private val handler = Handler()
    /**
     * This stays null until playSound runs, and it stays null if the lookup throws.
     */
    private var ringtone: Ringtone? = null

    private fun initTimer(){
        // Removes the banner after 7000 ms, i.e. 7 seconds, also when the app has gone to the
        // background meanwhile.
        handler.postDelayed({
            fragmentManager?.beginTransaction()
                ?.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                ?.remove(this)?.commitAllowingStateLoss()
        },7000)
    }

    private fun playSound(){
        // Any failure while looking up or playing the sound is only printed, so the banner still
        // shows silently.
        try {
            val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // The application instance serves as the context, so the ringtone does not hold on to
            // this fragment's context.
            ringtone = RingtoneManager.getRingtone(App.getInstance(), notification)
            ringtone?.play()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
