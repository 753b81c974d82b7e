/*
 * Shows a full-screen splash with a version label. After 3000 ms it starts MainActivity with the
 * launching intent's extras and a fade animation, then finishes itself. The pending start is
 * cleared in onDestroy, so leaving early does not open the main screen.
 */
package com.welratec.android.auth

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import com.welratec.android.BuildConfig
import com.welratec.android.R
import com.welratec.android.base.BaseActivity
import com.welratec.android.main.MainActivity
import com.welratec.android.utils.Utils

class SplashActivity : BaseActivity() {

    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Utils.hideStatusBar(this)
        setContentView(R.layout.activity_splash)

        val tvVersion = findViewById<TextView>(R.id.tvVersion)
        // The label reads as version name, then version code in parentheses, then the suffix.
        val version = String.format("v%s (%s) %s", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, BuildConfig.VERSION_SUFFIX)
        tvVersion.text = version

        handler.postDelayed(Runnable {
            // putExtras copies the extras this activity was started with, so MainActivity receives
            // the same data.
            startActivity(Intent(this, MainActivity::class.java)
                    .putExtras(getIntent()), ActivityOptionsCompat.makeCustomAnimation(this, android.R.anim.fade_in, android.R.anim.fade_out).toBundle())
            finish()
        }, 3000)

    }

    override fun onDestroy() {
        // The null token removes every pending callback posted to this handler.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }


}
