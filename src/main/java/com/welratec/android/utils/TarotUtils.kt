/*
 * Loads tarot card images from the app's assets off the main thread, and maps spread ids to
 * drawable icons. getCardBitmapsByNames opens each cards/<name>.png asset and decodes it. Unless
 * the requested width reaches the 450-pixel source width, it subsamples during decoding and then
 * scales the result to the requested width, keeping the card's aspect ratio. All bitmaps are
 * handed back together as one array. spreadIconResByUuid is a plain lookup with a default icon,
 * and the two functions share only the object's constants.
 */
package com.welratec.android.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.welratec.android.App
import com.welratec.android.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.FileNotFoundException
import java.io.InputStream

object TarotUtils {

    /**
     * Pixel width of the card images in assets; requested widths at or above it skip both
     * subsampling and scaling.
     */
    private const val CARD_WIDTH_SRC = 450
    /**
     * Card width divided by height; heights are derived as width / ratio, so a 450-pixel-wide card
     * is about 778 pixels tall.
     */
    const val CARD_RATIO_SRC = 0.57840616f

    /** get bitmaps of cards by card's names, desired width can be given and images will be downsampled to that size **/
    fun getCardBitmapsByNames(context: Context?, names: Array<String>, expectedWidth: Int, images: (Array<Bitmap>) -> Unit): Disposable {
        // Deferred so every decode runs on the io scheduler when subscribed. The bitmaps reach the
        // callback on the main thread, and the returned Disposable can cancel the delivery. A
        // failure is logged and the callback is not called.
        return Observable.defer {
            val bitmaps = ArrayList<Bitmap>()
            for (cardName in names) {
                var stream: InputStream? = null
                try {
                    stream = context?.assets?.open("cards/$cardName.png")
                } catch (e: FileNotFoundException) {
                    // A missing asset falls back to The Fool image, so that card is shown with it
                    // instead.
                    stream = context?.assets?.open("cards/The Fool.png")
                }

                var load: Bitmap? = null
                var decodeImageW = expectedWidth

                if (decodeImageW >= CARD_WIDTH_SRC){
                    load = BitmapFactory.decodeStream(stream)
                } else {
                    if (decodeImageW == 0)
                        // A width of zero means a third of the screen width, taken from the
                        // application's display metrics rather than from context.
                        decodeImageW = App.getInstance()!!.resources.displayMetrics.widthPixels / 3

                    // Integer division: a 150-pixel target gives 450 / 150 = 3 and a subsampled
                    // decode, while 300 gives 1 and a full decode.
                    val sample = CARD_WIDTH_SRC/decodeImageW
                    if (sample > 1) {
                        val options = BitmapFactory.Options().apply {
                            inSampleSize = sample
                        }
                        load = BitmapFactory.decodeStream(stream, null, options)
                    } else
                        load = BitmapFactory.decodeStream(stream)
                    Log.d("getCardBitmapsByNames", "sample: $sample srcWidth ${load?.width}")
                    if (load == null)
                        load = BitmapFactory.decodeStream(stream)
                    // Scales to the exact target width, with the height taken from the ratio: 150
                    // pixels wide gives 150 / 0.578 ≈ 259 pixels tall.
                    load = Bitmap.createScaledBitmap(load, decodeImageW, (decodeImageW / CARD_RATIO_SRC).toInt(), true)
                }
                bitmaps.add(load)
                stream?.close()
            }
            // Bitmaps are emitted together as one array, in the same order as names.
            return@defer Observable.just(bitmaps.toTypedArray())
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ images(it) }, { Log.e("getCardBitmapsByNames", "card images not loaded", it) })
    }

    /**
     * Returns the icon drawable for a spread id; any id not listed here gets ic_spread_d_66.
     */
    fun spreadIconResByUuid(uuid: String): Int {
        return when (uuid) {
            "c90b6d76-5af2-44bb-b97c-e2e23d5c1794" -> R.drawable.ic_spread_d_8
            "736ac7f2-a748-4bc1-a9d4-91457dcd4946" -> R.drawable.ic_spread_d_horseshoe
            "942ab7f3-30c5-4036-b831-9c2abeae0444" -> R.drawable.ic_spread_d_fivecard
            "e9bff0bf-5747-4e39-aa06-fcb172029c56" -> R.drawable.ic_spread_d_4
            "cff048be-6c3b-4320-a124-090df6e8dd2c" -> R.drawable.ic_spread_d_findlove
            "370c1055-b8f0-4e0f-9f88-6200c206c364" -> R.drawable.ic_spread_d_7
            "70fe53aa-6840-4812-816b-8e32e7302d1d" -> R.drawable.ic_spread_d_5
            "3931919a-37ad-42cc-b48c-501d07ca0218" -> R.drawable.ic_spread_d_elementoflife
            "13dd25a8-579d-46a6-a08c-b69be0888c51" -> R.drawable.ic_spread_d_advicespread
            "ea780fb4-fdfb-467d-95ad-59c98d429e79" -> R.drawable.ic_spread_d_22
            "8bdb68ac-ff63-4b22-a27b-20bbe3cbe873" -> R.drawable.ic_spread_d_celticcross
            "588eec4f-ed9d-4cf4-9f6a-8974c59273fb" -> R.drawable.ic_spread_d_snapshotspread
            "b1fe64fd-3ca7-4057-b446-bffa22badce0" -> R.drawable.ic_spread_d_3
            "7cf72494-05ae-4a29-9a22-ccf2bbd25c51" -> R.drawable.ic_spread_d_55
            "0ef7c9ab-c43c-43f9-93c8-58b01fe59009" -> R.drawable.ic_spread_d_6
            "8d8a8d58-d182-4495-952c-843105079a24" -> R.drawable.ic_spread_d_33
            "c67a273c-7a0f-4adb-b38f-f722780ce027" -> R.drawable.ic_spread_d_1
            "578e18f1-b6ab-4e26-a5dd-72e53cf99ef0" -> R.drawable.ic_spread_d_44
            "4948c05a-417d-46fa-a9ea-5bf8caeaf9d7" -> R.drawable.ic_spread_d_either_or_spread
            "6ced2b31-c6f8-41cc-8fcf-8e7fb26c38cd" -> R.drawable.ic_spread_d_2
            else -> R.drawable.ic_spread_d_66
        }
    }
}
