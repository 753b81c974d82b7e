/*
 * Runs a one-per-period tarot draw of three cards, labelled love, fortune and career. On the first
 * open in a period it fetches a spread. The user drags three of forty fanned card backs into
 * slots; the cards then flip to their faces and a button opens a cover-flow pager with each card's
 * description. When the stored request time is recent enough, the cards saved in the database are
 * shown at once in the reading state. The state field, the data list, cardCount and
 * selectedCardViews are shared between the drag handler, the animation callbacks and the pager,
 * and must stay in step.
 */
package com.welratec.android.tarot

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.ClipData
import android.content.ClipDescription
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import android.view.DragEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.welratec.android.App
import com.welratec.android.R
import com.welratec.android.base.BaseRestFragment
import com.welratec.android.db.DbHelper
import com.welratec.android.main.MainActivity
import com.welratec.android.model.TodaysTarotCardModel
import com.welratec.android.rest.Api
import com.welratec.android.utils.Const
import com.welratec.android.utils.DateUtils
import com.welratec.android.utils.DialogUtils
import com.welratec.android.utils.TarotUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers

import me.crosswall.lib.coverflow.CoverFlow
import me.crosswall.lib.coverflow.core.PagerContainer

class TodayTarotFragment : BaseRestFragment(), View.OnDragListener {

	companion object {
		/**
		 * The view states that setState switches between: the card chooser is the default,
		 * STATE_INIT shows the flipped cards with the reading button, and STATE_READING shows the
		 * pager.
		 */
		private const val STATE_CARD_CHOOSER = 0
		private const val STATE_INIT = 1
		private const val STATE_READING = 2
		/**
		 * Holds the System.currentTimeMillis() of the last press of the get-reading button, not of
		 * the last fetch.
		 */
		const val PREF_LAST_REQUEST_TIME = "PREF_LAST_REQUEST_TIME_TODAY_TAROT"
	}

	/**
	 * Counts cards dropped into the three slots; when a card lands and this reaches 3, the flip
	 * sequence starts.
	 */
	private var cardCount = 0

	private var state: Int = STATE_CARD_CHOOSER
	/**
	 * Holds exactly three entries in love, fortune, career order; the pager adapter and
	 * startLinkAnimation index it from 0 to 2 and need all three present.
	 */
	internal var data = ArrayList<TodaysTarotCardModel>()
	/**
	 * Filled by slot index (c1 to 0, c2 to 1, c3 to 2) when a card finishes moving into its slot;
	 * startLinkAnimation dereferences all three with !!, so all slots must be filled first.
	 */
	internal val selectedCardViews = arrayOfNulls<ImageView>(3)

	private val preferences: SharedPreferences by lazy {
		PreferenceManager.getDefaultSharedPreferences(context)
	}

	/**
	 * Created lazily on first use and only used for the delayed fade-in in initPager.
	 */
	private val handler: Handler by lazy {
		Handler()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_today_tarot, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// The quoted 'th' is a literal, so the same suffix follows every day number.
		view.findViewById<TextView>(R.id.tvDate).text = DateUtils.getDateTimeNow("MMMM d'th', yyyy")

		// A fresh spread is fetched only once the stored time plus Const.DAY_DELAY lies in the
		// past; a missing key reads as 0, so the first open always fetches. In that branch the
		// chooser is shown while the request is still running.
		if (preferences.getLong(PREF_LAST_REQUEST_TIME, 0) + Const.DAY_DELAY < System.currentTimeMillis()) {
			initData()
			setState(state)
		} else {
			// Otherwise the three saved cards are read back in the same order they were written in
			// initData, and the screen goes straight to the reading.
			DbHelper.getTodayTarot {
				data.clear()
				data.add(TodaysTarotCardModel(getString(R.string.love), it[0]))
				data.add(TodaysTarotCardModel(getString(R.string.fortune), it[1]))
				data.add(TodaysTarotCardModel(getString(R.string.career), it[2]))
				setState(STATE_READING)
			}
		}

		// The fanned deck is built in both branches; in the reading state its container is hidden.
		fillContainer()

		view.findViewById<ImageView>(R.id.btnClose).setOnClickListener {
			fragmentManager?.popBackStack()
		}

		view.findViewById<TextView>(R.id.btnGetReading).setOnClickListener {
			// Writing the time here, rather than when the data arrive, means leaving before this
			// press causes a new fetch on the next open.
			preferences.edit().putLong(PREF_LAST_REQUEST_TIME, System.currentTimeMillis()).apply()
			setState(STATE_READING)

			// refresh home screen
			val activity = this@TodayTarotFragment.activity
			if (activity is MainActivity) {
				activity.refreshHomeFragment()
			}
		}
	}

	/**
	 * Sets visibilities for the chosen state and applies a ConstraintSet cloned from the root,
	 * which keeps the current layout except for the containerCards height percent. Any value other
	 * than the two named states is treated as the reading state.
	 */
	internal fun setState(state: Int) {
		this.state = state
		val root = requireView().findViewById(R.id.root) as ConstraintLayout
		val cSet = ConstraintSet()

		when (this.state) {
			STATE_CARD_CHOOSER -> {
				requireView().findViewById<FrameLayout>(R.id.pickerContainer).visibility = View.VISIBLE
				requireView().findViewById<TextView>(R.id.tvDragHint).visibility = View.VISIBLE
				requireView().findViewById<FrameLayout>(R.id.containerAnimation).visibility = View.VISIBLE
				requireView().findViewById<LinearLayout>(R.id.containerCards).visibility = View.VISIBLE
				requireView().findViewById<TextView>(R.id.btnGetReading).visibility = View.GONE
				requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE

				requireView().findViewById<PagerContainer>(R.id.containerPager).visibility = View.GONE
				requireView().findViewById<ConstraintLayout>(R.id.containerCardDescription).visibility = View.GONE
				requireView().findViewById<TextView>(R.id.tvTitle).setText(R.string.todays_tarot)

				cSet.clone(root)
				cSet.constrainPercentHeight(R.id.containerCards, 0.5f)
			}
			STATE_INIT -> {
				requireView().findViewById<FrameLayout>(R.id.pickerContainer).visibility = View.GONE
				requireView().findViewById<TextView>(R.id.tvDragHint).visibility = View.GONE
				// Stays visible in this state to block touches.
				requireView().findViewById<FrameLayout>(R.id.containerAnimation).visibility = View.VISIBLE //block touches
				requireView().findViewById<LinearLayout>(R.id.containerCards).visibility = View.VISIBLE
				requireView().findViewById<TextView>(R.id.btnGetReading).visibility = View.VISIBLE
				requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE

				requireView().findViewById<PagerContainer>(R.id.containerPager).visibility = View.GONE
				requireView().findViewById<ConstraintLayout>(R.id.containerCardDescription).visibility = View.GONE
				requireView().findViewById<TextView>(R.id.tvTitle).setText(R.string.todays_tarot)

				cSet.clone(root)
				cSet.constrainPercentHeight(R.id.containerCards, 0.5f)
			}
			else -> {
				Log.d(TAG, "setState: ")
				requireView().findViewById<FrameLayout>(R.id.pickerContainer).visibility = View.GONE
				requireView().findViewById<TextView>(R.id.tvDragHint).visibility = View.GONE
				requireView().findViewById<FrameLayout>(R.id.containerAnimation).visibility = View.GONE
				requireView().findViewById<LinearLayout>(R.id.containerCards).visibility = View.GONE
				requireView().findViewById<TextView>(R.id.btnGetReading).visibility = View.GONE
				requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.INVISIBLE

				requireView().findViewById<PagerContainer>(R.id.containerPager).visibility = View.INVISIBLE
				requireView().findViewById<ConstraintLayout>(R.id.containerCardDescription).visibility = View.VISIBLE

				cSet.clone(root)
				// The cloned set's containerCards height percent changes from 0.5 to 0.62,
				// although containerCards is hidden in this state.
				cSet.constrainPercentHeight(R.id.containerCards, 0.62f)

				// Each entry into the reading state builds the pager again.
				initPager()
			}
		}

		root.setConstraintSet(cSet)
	}

	/**
	 * Sizes and fills the cover-flow pager after layout, then fades the title, pager and
	 * description in 200 ms later.
	 */
	private fun initPager() {
		requireView().findViewById<PagerContainer>(R.id.containerPager).overlapEnabled = true

		with(requireView().findViewById<PagerContainer>(R.id.containerPager).viewPager) {
			// Posting defers the work until the pager has been measured, so measuredHeight is not
			// zero.
			post {
				val pagerHeight = measuredHeight
				// Width follows from height by the 0.578 ratio; a 1000 px tall pager gets 578 px
				// and a margin of about -340 px, so neighbouring cards overlap the centre one.
				val pagerWidth = (pagerHeight * 0.578).toInt()
				Log.d(TAG, "initPager: pagerWidth $pagerWidth")
				layoutParams.width = pagerWidth
				// A limit of 3 keeps all three card pages alive, so correctElevation can reach
				// each fragment's view.
				offscreenPageLimit = 3
				adapter = MyFragmentPagerAdapter(childFragmentManager)
				CoverFlow.Builder().with(this)
						.scale(0.3f)
						.pagerMargin(-pagerWidth / 1.7f)
						.spaceSize(0f)
						.build()

				addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

					override fun onPageScrollStateChanged(state: Int) {
					}

					override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
					}

					// Fills the title and description from the selected card and restacks the
					// pages.
					override fun onPageSelected(position: Int) {
						with(data[position]) {

							requireView().findViewById<TextView>(R.id.tvTitle).text = type
							requireView().findViewById<TextView>(R.id.tvDescriptionTitle).text = model.tarotCard.name
							requireView().findViewById<TextView>(R.id.tvDescriptionSubtitle).text = model.smallText
							requireView().findViewById<TextView>(R.id.tvDescriptionText).text = model.description
						}

						correctElevation(position, this@with)
					}

				})

				// Posting again lets the adapter attach first; moving from page 0 to 1 centres the
				// middle card and fires onPageSelected, which fills the texts.
				post {
					setCurrentItem(1)
				}
			}
		}

		// Hidden before the delayed fade-in so they do not show empty or stale text.
		requireView().findViewById<TextView>(R.id.tvDescriptionTitle).visibility = View.INVISIBLE
		requireView().findViewById<TextView>(R.id.tvDescriptionSubtitle).visibility = View.INVISIBLE
		requireView().findViewById<TextView>(R.id.tvDescriptionText).visibility = View.INVISIBLE
		requireView().findViewById<View>(R.id.devider).visibility = View.INVISIBLE

		handler.postDelayed({
			showWithFadeIn(requireView().findViewById<TextView>(R.id.tvTitle))
			showWithFadeIn(requireView().findViewById<PagerContainer>(R.id.containerPager))
			showWithFadeIn(requireView().findViewById<TextView>(R.id.tvDescriptionTitle))
			showWithFadeIn(requireView().findViewById<TextView>(R.id.tvDescriptionSubtitle))
			showWithFadeIn(requireView().findViewById<TextView>(R.id.tvDescriptionText))
			showWithFadeIn(requireView().findViewById<View>(R.id.devider))
		}, 200)
	}

	/**
	 * Fades a view from fully transparent to opaque over 300 ms; the end listener pins alpha at
	 * exactly 1.
	 */
	private fun showWithFadeIn(view: View) {
		view.alpha = 0f
		view.visibility = View.VISIBLE
		view.animate()
				.alpha(1.0f)
				.setDuration(300)
				.setListener(object : AnimatorListenerAdapter() {
					override fun onAnimationEnd(animation: Animator?) {
						super.onAnimationEnd(animation)
						view.alpha = 1f
					}
				})
	}

	/**
	 * Puts the selected page on top and dims the others. With three cards and p = 1, the
	 * elevations are 2, 3 and 2 for pages 0, 1 and 2.
	 */
	internal fun correctElevation(p: Int, viewPager: ViewPager) {
		val maxElevationFactor = data.size

		for ((i, _) in data.withIndex()) {
			// On a FragmentPagerAdapter this returns the fragment already created for that
			// position. Pages whose view does not exist yet are skipped below.
			val fragment = viewPager.adapter?.instantiateItem(viewPager, i) as Fragment
			if (fragment.view != null) {
				ViewCompat.setElevation(fragment.view!!, (maxElevationFactor - Math.abs(p - i)).toFloat())
				fragment.view!!.alpha = if (i == p) 1f else 0.7f
			}
		}
	}

	/**
	 * Requests a three-card spread, appends the cards to data and saves them, then runs callback.
	 * The blocking progress indicator is shown only when the host is MainActivity.
	 */
	internal fun initData(callback: (() -> Unit)? = null) {
		val activity = this@TodayTarotFragment.activity
		if (activity is MainActivity) {
			activity.showProgressBlocking(true)
		}
		// Added to disposables so the request is tied to this fragment's subscriptions; the result
		// is delivered on the main thread.
		disposables.add(Api.getInstance().tarot().spread("ad831882-3a57-4ea6-94f1-6bf05b295c81", 3)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe({ result ->
					val activity = this@TodayTarotFragment.activity
					if (activity is MainActivity) {
						activity.showProgressBlocking(false)
					}

					// Appends without clearing, relying on data being empty when this runs; the
					// order here decides which card is love, fortune and career.
					data.add(TodaysTarotCardModel(getString(R.string.love), result.cards[0]))
					data.add(TodaysTarotCardModel(getString(R.string.fortune), result.cards[1]))
					data.add(TodaysTarotCardModel(getString(R.string.career), result.cards[2]))

					// Saving happens only after the delete completes, so the database keeps a
					// single set of today's cards.
					disposables.add(DbHelper.deleteTodayTarot {
						DbHelper.saveTodayTarot(result.cards)
					})

					callback?.invoke()
				}, {
					val activity = this@TodayTarotFragment.activity
					if (activity is MainActivity) {
						activity.showProgressBlocking(false)
					}

					Log.d(TAG, "requestData: e $it")

					// Both leave the screen. This message offers a retry with the same callback;
					// other errors are shown.
					if (it.message == Const.MESSAGE_NO_CONNECTION) {
						fragmentManager?.popBackStack()
						App.getInstance().showNoConnectionDialog(Action { initData(callback) }, context)
					} else {
						fragmentManager?.popBackStack()
						DialogUtils.infoDialog(context, it.message ?: getString(R.string.unknown_error), R.string.error)
					}

				}))
	}

	/**
	 * Handles drags between the card fan and the three drop areas. Returning true for every event
	 * keeps each listener receiving the rest of the drag.
	 */
	override fun onDrag(v: View, event: DragEvent): Boolean {
		when (event.action) {
			DragEvent.ACTION_DRAG_STARTED -> {
				Log.d(TAG, "fillContainer: ACTION_DRAG_STARTED")
				// The local state is the card view passed to startDrag, so the original is hidden
				// while its shadow moves.
				val view = event.localState as? View
				view?.visibility = View.GONE
			}
			DragEvent.ACTION_DROP -> {
				Log.d(TAG, "fillContainer: ACTION_DROP x=" + event.x + " y=" + event.y)
				v.invalidate()

				// Drops back onto the picker only end the drag; ACTION_DRAG_ENDED then shows the
				// card again.
				if (v.id != R.id.pickerContainer) {
					cardCount++

					val draggableView = event.localState as View
					val owner = draggableView.parent as ViewGroup
					owner.removeView(draggableView)

					// Maps each drop area to its slot; any view other than dragArea1 or dragArea2
					// falls through to c3.
					val target = when (v.id) {
						requireView().findViewById<FrameLayout>(R.id.dragArea1).id -> {
							requireView().findViewById<FrameLayout>(R.id.c1)
						}
						requireView().findViewById<FrameLayout>(R.id.dragArea2).id -> {
							requireView().findViewById<FrameLayout>(R.id.c2)
						}
						else -> {
							requireView().findViewById<FrameLayout>(R.id.c3)
						}
					}

					val dragViewPoint = getXY(v)
					// event.x and event.y are relative to the drop area, so adding the area's
					// corrected screen position and subtracting half the card size centres the
					// card on the drop point.
					val animationTargetX = (dragViewPoint[0] + event.x) - draggableView.measuredWidth / 2
					val animationTargetY = (dragViewPoint[1] + event.y) - draggableView.measuredHeight / 2

					// Moved into the animation layer so it can travel across the screen to its
					// slot.
					requireView().findViewById<FrameLayout>(R.id.containerAnimation).addView(draggableView)

					draggableView.translationX = animationTargetX
					draggableView.translationY = animationTargetY
					draggableView.rotation = 0f
					draggableView.visibility = View.VISIBLE

					val point = getXY(target)
					animateToContainer(target, draggableView, point[0].toFloat(), point[1].toFloat())

					// Each area accepts only one card, and a placed card can no longer be dragged.
					v.setOnDragListener(null)
					draggableView.setOnTouchListener(null)
				}
			}
			DragEvent.ACTION_DRAG_ENDED -> {
				Log.d(TAG, "fillContainer: ACTION_DRAG_ENDED")
				v.invalidate()
				val view = event.localState as? View
				view?.visibility = View.VISIBLE
			}
			else -> {
			}
		}
		return true
	}

	/**
	 * Lays out 40 copies of the card back along an arc after the picker is measured, and makes
	 * each one draggable.
	 */
	private fun fillContainer() {
		val dragMargin = resources.getDimension(R.dimen.margin_20)

		val opts = BitmapFactory.Options()
		// Decodes the back image subsampled to reduce memory; the same bitmap is shared by all 40
		// views.
		opts.inSampleSize = 3
		val img = BitmapFactory.decodeResource(resources, R.drawable.card_back, opts)

		val imgW = img.width

		requireView().findViewById<FrameLayout>(R.id.pickerContainer).post {
			val pickerWidth = requireView().findViewById<FrameLayout>(R.id.pickerContainer).measuredWidth - dragMargin * 2

			val intervalsCount = 40
			// Spreads cards across the width minus one card. Example: a picker 1000 px wide and a
			// card 100 px wide give steps of 900 / 41 ≈ 21.95 px.
			val distributionIntervalWidth = (pickerWidth - imgW) / (intervalsCount + 1)

			for (i in 1..intervalsCount) {
				val v = ImageView(context)
				v.id = i
				v.setImageBitmap(img)
				requireView().findViewById<FrameLayout>(R.id.pickerContainer).addView(v, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

				// Tilts from about -28.5° for i = 1 to about +28.5° for i = 40, in steps of
				// 60/41°.
				val angle = -30 + 60.toFloat() / (intervalsCount + 1) * i

				val x = dragMargin + i * distributionIntervalWidth
				// Drops outer cards lower. With a 900 px span, the edge card gets (1 − cos 28.5°)
				// × 900 + 50 ≈ 159 px, while the middle card sits at about 50 px.
				val y = ((1 - Math.cos(Math.toRadians(angle.toDouble())))
						* (pickerWidth - imgW)).toFloat() + 50

				v.translationX = x
				v.translationY = y

				v.rotation = angle

				// The drag starts as soon as the finger goes down; the view itself is passed as
				// local state for onDrag.
				v.setOnTouchListener { view, event ->
					if (event.action == MotionEvent.ACTION_DOWN) {
						Log.d(TAG, "fillContainer: on long click tag=" + view.tag + " id=" + view.id)
						val item = ClipData.Item(view.tag as? CharSequence)
						val dragData = ClipData(
								view.tag as? CharSequence,
								arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN),
								item)
						val myShadow = View.DragShadowBuilder(view)
						// startDragAndDrop is used from Android N on, and the older startDrag
						// below that.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							view.startDragAndDrop(dragData,  // the drag data
									myShadow,  // the drag shadow builder
									view, 0)
						} else {
							view.startDrag(dragData,  // the drag data
									myShadow,  // the drag shadow builder
									view, 0)
						}

					} else if (event.action == MotionEvent.ACTION_UP) {
						Log.d(TAG, "fillContainer: ACTION_UP x=" + event.x + " y=" + event.y + " \n rawX=" + event.rawX + " rawY=" + event.rawY)
					}
					true
				}
			}

			// Listeners are attached only after the cards exist, inside the same post.
			requireView().findViewById<FrameLayout>(R.id.pickerContainer).setOnDragListener(this)
			requireView().findViewById<FrameLayout>(R.id.dragArea1).setOnDragListener(this)
			requireView().findViewById<FrameLayout>(R.id.dragArea2).setOnDragListener(this)
			requireView().findViewById<FrameLayout>(R.id.dragArea3).setOnDragListener(this)
		}
	}

	/**
	 * Moves a dropped card onto a slot's screen position, scaling it to the slot's height over 300
	 * ms. The pivot is at 0 so the top-left corner lands on the target.
	 */
	private fun animateToContainer(container: FrameLayout, v: View, x: Float, y: Float) {
		v.pivotX = 0f
		v.pivotY = 0f

		val scale = container.measuredHeight.toFloat() / v.measuredHeight

		val animator = v.animate()
		animator.setListener(object : Animator.AnimatorListener {
			override fun onAnimationStart(animation: Animator) {

			}

			override fun onAnimationEnd(animation: Animator) {
				Log.d(TAG, "animateToContainer: onAnimationEnd: ")
				animator.setListener(null)

				// Once there, the view takes the slot's real size with scale 1. Its pivot is moved
				// to the centre so the later flip turns around the middle.
				v.layoutParams = FrameLayout.LayoutParams(container.measuredWidth, container.measuredHeight)
				v.scaleX = 1f
				v.scaleY = 1f

				v.pivotX = container.measuredWidth / 2f
				v.pivotY = container.measuredHeight / 2f
				val index = when(container.id) {
					R.id.c1 -> 0
					R.id.c2 -> 1
					else -> 2
				}
				selectedCardViews[index] = v as ImageView

				// Only the card whose animation finishes while cardCount is 3 starts the reveal;
				// the view then moves to STATE_INIT.
				if (cardCount == 3) {
					startLinkAnimation {
						Log.d(TAG, "onAnimationEnd: LINK ANIMATION")
						setState(STATE_INIT)
					}
				}
			}

			override fun onAnimationCancel(animation: Animator) {

			}

			override fun onAnimationRepeat(animation: Animator) {

			}
		})
		animator.translationX(x)
		animator.translationY(y)
		animator.scaleX(scale)
		animator.scaleY(scale)
		animator.setDuration(300)
		animator.start()
	}

	/**
	 * Turns the card edge-on, swaps in the face and its rotation, then turns back from -90° to 0°.
	 * The callback receives true at the halfway point and false at the end.
	 */
	internal fun flipAnimation(v: ImageView, img: Bitmap, orientation: Float, callback: ((Boolean) -> Unit)? = null) {
		v.animate().withLayer().rotationY(90f).setDuration(300).withEndAction {
			v.setImageBitmap(img)
			v.rotation = orientation
			callback?.invoke(true)

			v.rotationY = -90f
			v.animate().withLayer().rotationY(0f).setDuration(300).withEndAction {
				callback?.invoke(false)
			}.start()
		}.start()
	}

	/**
	 * Loads face bitmaps sized to the width of the first slot, then flips the cards in a chain.
	 * Each flip begins when the previous one is halfway, and finish runs only after the third card
	 * has fully turned.
	 */
	internal fun startLinkAnimation(finish: () -> Unit) {
		disposables.add(TarotUtils.getCardBitmapsByNames(context!!,
				data.map { it.model.tarotCard.nameEnglish }.toTypedArray(),
                requireView().findViewById<FrameLayout>(R.id.c1).measuredWidth) { bitmaps ->
			flipAnimation(selectedCardViews[0]!!, bitmaps[0], data[0].model.tarotCard.rotation.toFloat()) {
				if (it) {
					flipAnimation(selectedCardViews[1]!!, bitmaps[1], data[1].model.tarotCard.rotation.toFloat()) {
						if (it) {
							flipAnimation(selectedCardViews[2]!!, bitmaps[2], data[2].model.tarotCard.rotation.toFloat()) {
								if (!it) {
									finish.invoke()
								}
							}
						}
					}
				}
			}
		})
	}

	inner class MyFragmentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

		/**
		 * Each page shows the card at that position in data.
		 */
		override fun getItem(position: Int): Fragment = CardPageFragment.newInstance(data[position].model.tarotCard)

		/**
		 * Fixed at three, matching the three entries data must hold.
		 */
		override fun getCount(): Int = 3
	}

	/**
	 * Returns the top of the window's visible frame, which getXY treats as the status bar height.
	 */
	private fun getStatusBarHeight(): Int {
		val rectangle = Rect()
		activity?.window?.decorView?.getWindowVisibleDisplayFrame(rectangle)
		return rectangle.top
	}

	/**
	 * Returns a view's screen position with the status bar height removed from y; the translation
	 * targets used in onDrag and animateToContainer are computed from it.
	 */
	private fun getXY(v: View): IntArray {
		val xy = IntArray(2)
		v.getLocationOnScreen(xy)
		Log.d(TAG, "getXY1: " + xy[0] + " " + xy[1])
		xy[1] = xy[1] - getStatusBarHeight()
		Log.d(TAG, "getXY2: " + xy[0] + " " + xy[1])
		return xy
	}

}
