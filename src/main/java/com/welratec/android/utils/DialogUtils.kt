/*
 * Shows the app's standard alert dialogs and decides when to show the free-messages dialog. Each
 * helper takes a nullable Context and shows nothing when it is null. Button results go back
 * through a callback, through adding GoPremiumFragment to containerTop, or through starting the
 * system add-account screen. showFreeMessagesDialog reads the session user's freeMessages count
 * and a shared-preferences counter to decide whether FreeMessagesDialogFragment appears.
 */
package com.welratec.android.utils

import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager

import com.welratec.android.App
import com.welratec.android.R
import com.welratec.android.auth.FreeMessagesDialogFragment
import com.welratec.android.billing.GoPremiumFragment

object DialogUtils {

    /**
     * callback gets true for OK and false for Cancel; closing the dialog any other way, such as
     * with the back button, calls it with neither.
     */
    fun okCancelDialog(c: Context?, message: Int, title: Int? = null, callback: (ok: Boolean) -> Unit) {
        c?.let { context ->
            val builder = AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        callback(true)
                    }
                    .setNegativeButton(android.R.string.cancel) { _, _ ->
                        callback(false)
                    }
            title?.let { builder.setTitle(title) }
            builder.show()
        }
    }

    fun infoDialog(c: Context?, message: String, title: Int? = null) {
        c?.let { context ->
            val builder = AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
            title?.let { builder.setTitle(title) }
            builder.show()
        }
    }

    fun goPremiumDialog(c: Context?, message: String, title: Int? = null) {
        c?.let { context ->
            val builder = AlertDialog.Builder(context)
                    .setMessage(message)
                    .setNegativeButton(android.R.string.ok, null)
                    .setPositiveButton(R.string.btn_premium) { _, _ ->
                        (context as? AppCompatActivity)?.let { act ->
                            act.supportFragmentManager.beginTransaction()
                                    .add(R.id.containerTop, GoPremiumFragment())
                                    .addToBackStack(null)
                                    .commit()
                        }
                    }
            title?.let { builder.setTitle(title) }
            builder.show()
        }
    }

    fun showNotAuthorizedInGoogleDialog(context: Context?) {
        context?.let {
            AlertDialog.Builder(context)
                    .setTitle(R.string.sign_in)
                    .setMessage(R.string.please_sign_in_into_your_google_account)
                    .setPositiveButton(android.R.string.ok) { dialog, _ ->

                        val intent = Intent(Settings.ACTION_ADD_ACCOUNT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // Limits the add-account screen to Google account types;
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is
                        // not an Activity.
                        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, arrayOf("com.google"))
                        context.startActivity(intent)

                        dialog.dismiss()
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show()
        }
    }

    /**
     * Returns false only when counter mode has just shown the dialog, and true in every other
     * case, including when the dialog was shown without the counter. fm must be non-null whenever
     * a dialog is shown, or fm!! throws.
     */
    fun showFreeMessagesDialog(fm: FragmentManager?, context: Context?, withCounter: Boolean = false): Boolean {
        Log.d("TAG", "showFreeMessagesDialog: 0s")
        context?.let {
            App.getInstance().session?.user?.freeMessages?.let { freeMessages ->
                Log.d("TAG", "showFreeMessagesDialog: 1s")
                if (freeMessages > 0) {
                    if (!withCounter) {
                        FreeMessagesDialogFragment.newInstance().show(fm!!, null)
                    } else {
                        val sp = PreferenceManager.getDefaultSharedPreferences(context)
                        // The stored counter goes 1, 2, 3, 4 and then wraps to 0. Starting from a
                        // fresh preference, the first four calls store 1 to 4 and the fifth stores
                        // 0 and shows the dialog, so it appears on every fifth counted call while
                        // free messages remain.
                        val counter = sp.getInt("pref_dialog_counter", 0).let { if (it < 4) it + 1 else 0 }
                        // apply() writes to disk asynchronously but updates the in-memory value at
                        // once, so the next call already reads the new counter.
                        sp.edit().putInt("pref_dialog_counter", counter).apply()

                        if (counter == 0) {
                            FreeMessagesDialogFragment.newInstance().show(fm!!, null)
                            return false
                        }
                    }
                }
            }
        }

        return true
    }
}
