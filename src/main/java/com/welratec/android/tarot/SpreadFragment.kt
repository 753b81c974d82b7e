/*
 * Runs one tarot spread: it reads a SpreadModel from the arguments, inflates that spread's layout
 * into containerSpread and asks the API for the reading, while a fan of card backs is laid out in
 * pickerContainer. Touching a card starts a drag. onDrag moves each card dropped on
 * containerSpread into the next place from cardPlaceIds, and animateToContainer settles it there.
 * When spreadSize cards are placed, the code chains toScene2, startLinkAnimation,
 * flipAnimationRecursive and toScene3. The shared state is cardCount, which indexes places, and
 * selectedCardViews, whose order matches spreadReading. Every animator goes into lastAnimations so
 * onDestroy can cancel it.
 */
package com.welratec.android.tarot

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipDescription
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.DragEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewPropertyAnimator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager

import com.welratec.android.App
import com.welratec.android.R
import com.welratec.android.base.BaseRestFragment
import com.welratec.android.main.MainActivity
import com.welratec.android.model.CardSpreadModel
import com.welratec.android.model.SpreadModel
import com.welratec.android.rest.Api
import com.welratec.android.utils.Const
import com.welratec.android.utils.DialogUtils
import com.welratec.android.utils.TarotUtils
import com.welratec.android.utils.listeners.AnimationEndListener
import com.welratec.android.utils.listeners.TransitionEndListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_spread.*

import kotlin.math.cos

class SpreadFragment : BaseRestFragment(), View.OnDragListener {

    /**
     * Cards in the order they finished landing; index p here pairs with spreadReading[p] and the
     * bitmap cards[p] during the flip.
     */
    private val selectedCardViews = arrayListOf<ImageView>()
    /**
     * Every animator started here is kept, and the list is never cleared, so onDestroy can cancel
     * whatever is still running.
     */
    private val lastAnimations = arrayListOf<ViewPropertyAnimator>()
    /**
     * Number of cards dropped so far, which is also the index of the next place in cardPlaceIds;
     * it rises at drop time, before the card's animation ends.
     */
    private var cardCount = 0
    private var spreadSize = 0
    /**
     * Set only when the spread request succeeds, so later steps check isInitialized before using
     * it.
     */
    private lateinit var spreadReading: ArrayList<CardSpreadModel>
    private lateinit var uuid: String
    private lateinit var description: String

    companion object {
        /**
         * Place ids in fill order; onDrag and animateToContainer look them up in containerSpread
         * as FrameLayouts, and cardCount indexes this list of 12 ids.
         */
        val cardPlaceIds = listOf(
            R.id.c1,
            R.id.c2,
            R.id.c3,
            R.id.c4,
            R.id.c5,
            R.id.c6,
            R.id.c7,
            R.id.c8,
            R.id.c9,
            R.id.c10,
            R.id.c11,
            R.id.c12
        )
        private const val ARG_DATA = "ARG_DATA"

        @JvmStatic
        fun newInstance(data: SpreadModel): SpreadFragment {
            val fragment = SpreadFragment()
            val args = Bundle().apply {
                putSerializable(ARG_DATA, data)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_spread, container, false)
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (arguments?.getSerializable(ARG_DATA) as? SpreadModel)?.let {
            description = it.description
            uuid = it.uuid
            tvTitle.text = it.name
            // Inflating the model's layout into containerSpread is what lets findViewById resolve
            // the place ids in onDrag and animateToContainer.
            containerSpread.addView(View.inflate(context, it.layoutRes, null))
            spreadSize = it.size
            Log.d(TAG, "onViewCreated: requestData")
            requestData(it.uuid, spreadSize)
        }

        btnBack.setOnClickListener {
            fragmentManager?.popBackStack()
        }

        // The picker is filled even when the arguments hold no SpreadModel, in which case no
        // request is made.
        fillContainer()

    }

    /**
     * Shows a blocking progress indicator, runs the call on the io scheduler and handles the
     * result on the main thread. A no-connection error offers a retry with the same arguments or
     * leaves the screen, and any other error leaves the screen and shows the message or the
     * unknown_error string.
     */
    fun requestData(uuid: String, amount: Int) {
        (activity as? MainActivity)?.showProgressBlocking(true)
        disposables.add(
            Api
                .getInstance()
                .tarot()
                .spread(uuid, amount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    (activity as? MainActivity)?.showProgressBlocking(false)

                    // Pads the slot names by repeating the first one; with 3 slots and 5 cards,
                    // slots become [s0, s1, s2, s0, s0].
                    while (it.slots.size < it.cards.size) {
                        it.slots.add(it.slots[0])
                    }

                    // apply sets slotName on the same CardSpreadModel objects returned by the API,
                    // pairing card i with slot i.
                    spreadReading =
                        ArrayList(it.cards.mapIndexed { index: Int, cardSpreadModel: CardSpreadModel ->
                            cardSpreadModel.apply { slotName = it.slots[index] }
                        })

                    Log.d(TAG, "requestData: s $it")
                }, {
                    (activity as? MainActivity)?.showProgressBlocking(false)
                    Log.d(TAG, "requestData: e $it")
                    if (it.message == Const.MESSAGE_NO_CONNECTION) {
                        Log.d(TAG, "requestData: showNoConnectionDialog")
                        App.getInstance().showNoConnectionDialog({
                            // Retrying calls requestData again, which adds a new subscription to
                            // disposables.
                            requestData(uuid, amount)
                        }, {
                            fragmentManager?.popBackStack()
                        }, context)
                    } else {
                        fragmentManager?.popBackStack()
                        DialogUtils.infoDialog(context, it.message ?: getString(R.string.unknown_error), R.string.error)
                    }
                })
        )
    }


    // Lays the card backs out as a fan along an arc in the picker
    @SuppressLint("ClickableViewAccessibility")
    private fun fillContainer() {
        val margin = resources.getDimension(R.dimen.margin_20)
        val opts = BitmapFactory.Options()
        opts.inSampleSize = 3
        // One bitmap, decoded subsampled, is shared by all 40 card views and fixes the card width
        // used in the layout maths.
        val cardBack = BitmapFactory.decodeResource(resources, R.drawable.card_back, opts)
        val width = cardBack.width
        // Deferred with post so measuredWidth is known after layout.
        pickerContainer.post {
            val cardTotal = 40
            // Horizontal step between cards; with a width of 1000, margin 20 and card width 100,
            // it is (1000 − 40 − 100) / 41 ≈ 20.98.
            val cardMargin = (pickerContainer.measuredWidth - margin*2 - width)/ (cardTotal+1)
            val radius = (pickerContainer.measuredWidth - margin*2) - width
            for (i in 1..cardTotal) {
                val card = ImageView(context)
                card.id = i
                card.setImageBitmap(cardBack)
                pickerContainer.addView(card, ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
                // Angles run across 41 equal steps of the −30° to 30° range; i = 1 gives about
                // −28.54°, i = 40 about 28.54°, and i = 20 and 21 sit near ±0.73°.
                val angle = -30f + (60f / (cardTotal+1)) * i

                // 1 − cos is 0 at the middle and grows toward both ends, so outer cards sit lower;
                // at 28.54° it is about 0.1215, which is about 104 px for a radius of 860, before
                // the 50 px offset.
                val y = 1f - cos(Math.toRadians(angle.toDouble()))
                card.translationX = cardMargin * i + margin
                card.translationY = (y * radius).toFloat() + 50f
                card.rotation = angle
                // The drag starts on the first touch, not a long press. The card view itself goes
                // as the local state that onDrag reads, and returning true consumes every touch
                // event.
                card.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        Log.d(TAG, "fillContainer: on long click tag=${card.tag} id=${card.id}")
                        // The label and item text are the tag cast to CharSequence, which is null
                        // when the tag is not one.
                        val item = ClipData.Item(card.tag as? CharSequence)
                        val dragData =
                            ClipData(
                                card.tag as? CharSequence,
                                arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN),
                                item
                            )
                        val myShadow = View.DragShadowBuilder(card)
                        // startDragAndDrop needs API 24; older releases use startDrag with the
                        // same arguments.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            card.startDragAndDrop(dragData, myShadow, card, 0)
                        else
                            card.startDrag(dragData, myShadow, card, 0)
                    } else if (event.action == MotionEvent.ACTION_UP) {
                        Log.d(
                            TAG,
                            "fillContainer: ACTION_UP x=${event.x} y=${event.y} \n rawX=${event.rawX} rawY=${event.rawY}"
                        )
                    }
                    true
                }
            }

            // Both containers share one listener, attached only after the cards exist.
            pickerContainer.setOnDragListener(this)
            containerSpread.setOnDragListener(this)
        }
    }

    /**
     * DRAG_STARTED hides the dragged card and DRAG_ENDED shows it again. A drop on pickerContainer
     * changes nothing else, so that card reappears in its fan position.
     */
    override fun onDrag(v: View, event: DragEvent): Boolean {
        when (event.action) {
            DragEvent.ACTION_DRAG_STARTED -> {
                Log.d(TAG, "fillContainer: ACTION_DRAG_STARTED")
                (event.localState as? View)?.visibility = View.GONE
            }

            DragEvent.ACTION_DROP -> {
                Log.d(TAG, "fillContainer: ACTION_DROP x=${event.x} y=${event.y}")
                v.invalidate()
                if (v.id != R.id.pickerContainer) {
                    val view = event.localState as View
                    (view.parent as ViewGroup).removeView(view)

                    // The post-increment uses the current count as the index, so the first drop
                    // goes to c1's id.
                    val cp = containerSpread.findViewById<FrameLayout>(cardPlaceIds[cardCount++])
                    // event.x and event.y are relative to v, so v's adjusted screen position is
                    // added, and half the card size is subtracted to centre it under the finger.
                    val (cx, cy) = getXY(v)
                    val x = cx + event.x - view.measuredWidth / 2
                    val y = cy + event.y - view.measuredHeight / 2

                    // The card leaves the picker for containerAnimation, loses its fan rotation
                    // and is made visible before it animates to the place.
                    containerAnimation.addView(view)
                    view.translationX = x
                    view.translationY = y
                    view.rotation = 0f
                    view.visibility = View.VISIBLE
                    val (tx, ty) = getXY(cp)
                    animateToContainer(cp, view, tx.toFloat(), ty.toFloat())
                    // A placed card can no longer start a drag.
                    view.setOnTouchListener(null)
                }
            }
            DragEvent.ACTION_DRAG_ENDED -> {
                Log.d(TAG, "fillContainer: ACTION_DRAG_ENDED")
                v.invalidate()
                (event.localState as? View)?.visibility = View.VISIBLE
            }
        }
        // Returning true for every action keeps both containers receiving events, including the
        // drop.
        return true
    }

    /**
     * Moves v onto the place's screen position and scales it so its height matches the place's
     * long side; a place 120×200 and a card 150 tall give 200 / 150 ≈ 1.33. viewBlocker stays
     * visible until the card has landed.
     */
    private fun animateToContainer(
        container: FrameLayout,
        v: View,
        x: Float,
        y: Float
    ) {
        v.pivotX = 0f
        v.pivotY = 0f
        val scale =
            (if (container.isRotated()) container.measuredWidth.toFloat() else container.measuredHeight.toFloat()) / v.measuredHeight
        viewBlocker.visibility = View.VISIBLE
        val viewPropertyAnimator = v.animate()
        viewPropertyAnimator.setListener(AnimationEndListener {
            Log.d(TAG, "animateToContainer: onAnimationEnd: ")
            // A view's ViewPropertyAnimator is reused by later animate() calls, so the listener is
            // removed to keep it from firing again during the flip.
            viewPropertyAnimator.setListener(null)
            v.translationX = 0f
            v.translationY = 0f
            v.scaleX = 1f
            v.scaleY = 1f
            v.pivotX = container.measuredWidth / 2f
            v.pivotY = container.measuredHeight / 2f
            v.rotation = 0f

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                v.translationZ = container.translationZ

            // The card leaves the overlay and joins containerCardPlaces with the place's own
            // layout params, so it now sits at the place's layout position and needs no
            // translation.
            containerAnimation.removeView(v)
            containerCardPlaces.addView(v, container.layoutParams)
            if (container.measuredWidth > container.measuredHeight) {
                v.rotation = -90f
                // A place wider than tall holds the card turned −90°, scaled by width over height;
                // a 200×120 place gives about 1.67 on both axes.
                v.scaleX = container.measuredWidth.toFloat() / container.measuredHeight
                v.scaleY = container.measuredWidth.toFloat() / container.measuredHeight
            }
            // The filled place is hidden and the card takes its spot.
            container.visibility = View.GONE
            selectedCardViews.add(v as ImageView)

            // cardCount has already counted this card, so it also indexes the next place to
            // reveal.
            if (cardCount < spreadSize) {
                val nextPlace = containerSpread.findViewById<FrameLayout>(cardPlaceIds[cardCount])
                nextPlace.visibility = View.VISIBLE
                viewBlocker.visibility = View.GONE
            } else {
                // Once spreadSize cards are placed, both drag listeners are detached so no further
                // drop is handled.
                pickerContainer.setOnDragListener(null)
                containerSpread.setOnDragListener(null)
                // The scene change is posted to run after the card has been added to its new
                // parent.
                v.post {
                    toScene2 {
                        viewBlocker.visibility = View.GONE
                        stopDragAndDrop()
                        startLinkAnimation {
                            Log.d(TAG, "onAnimationEnd: LINK ANIMATION")
                            toScene3()
                        }
                    }
                }

            }
        })
        viewPropertyAnimator.translationX(x)
        viewPropertyAnimator.scaleX(scale)
        viewPropertyAnimator.scaleY(scale)

        // A card turned by -90° around its top-left pivot has to end at the container's bottom edge
        if (container.isRotated()) {
            viewPropertyAnimator.translationY(container.measuredHeight + y)
            viewPropertyAnimator.rotation(-90f)
        } else viewPropertyAnimator.translationY(y)

        viewPropertyAnimator.duration = 300
        lastAnimations.add(viewPropertyAnimator)
        viewPropertyAnimator.start()
    }

    /**
     * Without a reading, a toast is shown and finish never runs, so toScene3 is not reached.
     * Otherwise bitmaps for the cards' English names are loaded in spreadReading order at c1's
     * measured width, and the flip starts at index 0.
     */
    fun startLinkAnimation(finish: (() -> Unit)) {
        Log.d(TAG, "startLinkAnimation: ")
        if (!::spreadReading.isInitialized)
            Toast.makeText(context, "Backend issues", Toast.LENGTH_LONG).show()
        else disposables.add(TarotUtils.getCardBitmapsByNames(
            context!!,
            spreadReading.map { it.tarotCard.nameEnglish }.toTypedArray(),
            c1.measuredWidth
        ) { bitmaps ->
            flipAnimationRecursive(0, bitmaps, finish)
        })
    }

    /**
     * Each card turns edge-on over 300 ms, swaps to its face bitmap, takes the reading's rotation
     * (plus 90° when wider than tall) and turns back. The next card starts at the edge-on moment,
     * so flips overlap, each starting 300 ms after the one before.
     */
    fun flipAnimationRecursive(p: Int, cards: Array<Bitmap>, callback: (() -> Unit)? = null) {
        Log.d(TAG, "flipAnimation: start")
        if (::spreadReading.isInitialized) {
            val v = selectedCardViews[p]
            v.pivotX = v.measuredWidth / 2f
            v.pivotY = v.measuredHeight / 2f
            val animator = v.animate()
                .withLayer()
                .rotationY(90f).setDuration(300)
                .withEndAction {
                    Log.d(TAG, "flipAnimation: withEndAction1")
                    v.setImageBitmap(cards[p])
                    v.rotation = spreadReading[p].tarotCard.rotation.toFloat()
                    if (v.isRotated())
                        v.rotation = v.rotation + 90

                    if (p < selectedCardViews.lastIndex)
                        flipAnimationRecursive(p + 1, cards, callback)

                    v.rotationY = -90f
                    val secondHalf = v.animate()
                        .withLayer()
                        .rotationY(0f).setDuration(300)
                        .withEndAction {
                            Log.d(TAG, "flipAnimation: withEndAction2")
                            // Only the last card's second half calls the callback, so the callback
                            // runs once, after every card has turned.
                            if (p == selectedCardViews.lastIndex) {
                                callback?.invoke()
                            }
                        }
                    lastAnimations.add(secondHalf)
                    secondHalf?.start()
                }
            lastAnimations.add(animator)
            animator?.start()
        }
    }

    /**
     * Compares measured sizes and is used both for the places and for the card views themselves.
     */
    fun View.isRotated() = this.measuredWidth > this.measuredHeight

    /**
     * Hides every card left in the picker and removes its touch listener.
     */
    private fun stopDragAndDrop() {
        Log.d(TAG, "stopDragAndDrop: ")
        for (i in 0 until pickerContainer.childCount) {
            pickerContainer.getChildAt(i)?.let {
                it.setOnTouchListener(null)
                it.visibility = View.GONE
            }
        }
    }

    /**
     * INVISIBLE keeps the button's space in the layout. Constraints are cloned from root and one
     * view's bottom is re-linked to another view's top with a margin of 43. beginDelayedTransition
     * must come before applyTo for the change to be animated, and the listener calls
     * onTransitionEnd when it ends.
     */
    fun toScene2(onTransitionEnd: (() -> Unit)) {
        btnGetReading.visibility = View.INVISIBLE
        val constraintSet = ConstraintSet()
        constraintSet.clone(root)
        with(constraintSet) {
            clear(2131296465, ConstraintSet.BOTTOM)
            connect(
                2131296465,
                ConstraintSet.BOTTOM,
                2131296379,
                ConstraintSet.TOP,
                43
            )
        }
        TransitionManager.beginDelayedTransition(
            root, AutoTransition().apply {
                addListener(
                    TransitionEndListener {
                        Log.d(TAG, "onTransitionEnd: ")
                        onTransitionEnd.invoke()
                    }
                )
            }
        )
        constraintSet.applyTo(root)
    }

    fun toScene3() {
        // Called before the visibility change so the button's appearance is animated.
        TransitionManager.beginDelayedTransition(root)
        btnGetReading.visibility = View.VISIBLE
        btnGetReading.setOnClickListener {
            Log.d(TAG, "toScene3: click")
            // The click does nothing until the reading has arrived; then this fragment is popped
            // and SpreadReadingFragment is added to containerTop on the back stack.
            if (::spreadReading.isInitialized) {
                Log.d(TAG, "toScene3: apply")
                fragmentManager?.popBackStack()
                fragmentManager?.beginTransaction()?.add(
                    R.id.containerTop,
                    SpreadReadingFragment.newInstance(
                        tvTitle.text.toString(),
                        description, uuid, spreadReading
                    )
                )?.addToBackStack(null)
                    ?.commit()
                (activity as? MainActivity)?.showInterstitialAd()
            }
        }
    }

    /**
     * Clears any blocking progress left by a pending request and cancels the animators recorded in
     * lastAnimations.
     */
    override fun onDestroy() {
        (activity as? MainActivity)?.showProgressBlocking(false)
        lastAnimations.forEach {
            it?.cancel()
        }
        super.onDestroy()
    }

    /**
     * Returns the top of the window's visible display frame, which getXY takes as the status bar
     * height.
     */
    private fun getStatusBarHeight(): Int {
        val rect = Rect()
        activity?.window?.decorView?.getWindowVisibleDisplayFrame(rect)
        return rect.top
    }

    /**
     * Screen position of v with y reduced by that height; onDrag uses the result both for the drop
     * point and for the target place.
     */
    private fun getXY(v: View): IntArray {
        val loc = IntArray(2)
        v.getLocationOnScreen(loc)
        Log.d(TAG, "getXY1: ${loc[0]} ${loc[1]}")
        loc[1] = loc[1] - getStatusBarHeight()
        Log.d(TAG, "getXY2: ${loc[0]} ${loc[1]}")
        return loc
    }

}
