/*
 * Shows a titled web page in a WebView, with a close button that leaves the screen. newInstance
 * stores the title and link in the argument bundle, onCreate copies them into the nullable fields,
 * and onViewCreated puts the title in the header and loads the link once the layout has been
 * inflated.
 */
package com.welratec.android.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.welratec.android.R

/**
 * These bundle keys are shared by newInstance, which writes them, and onCreate, which reads them,
 * so both sides must keep using the same constants.
 */
private const val ARG_TITLE = "ARG_TITLE"
private const val ARG_LINK = "ARG_LINK"

class WebViewFragment : Fragment() {

    private var title: String? = null
    private var link: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = it.getString(ARG_TITLE)
            link = it.getString(ARG_LINK)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_webview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pops the top back-stack entry of the owning manager; if fragmentManager is null, the
        // safe call makes the click do nothing.
        requireView().findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            fragmentManager?.popBackStack()
        }

        requireView().findViewById<TextView>(R.id.tvTitle).run {
            text = title
        }


        requireView().findViewById<WebView>(R.id.webView).run {
            loadUrl(link)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(title: String, link: String) =
                WebViewFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_TITLE, title)
                        putString(ARG_LINK, link)
                    }
                }
    }
}
