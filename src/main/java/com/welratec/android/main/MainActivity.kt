/*
 * Runs the app's main screen: a view pager of fragments kept in step with a tab layout, overlay
 * fragments stacked in a top container, unread-chat and vibe badges on the tabs, and interstitial
 * ads gated by stored preferences. onCreate picks the tab set from the session's psychic flag,
 * starts the unread and vibe refreshes, and registers on the event bus. onStart repeats those
 * refreshes after the first start and stores the subscription state that the ad and yes/no gates
 * read. Pushes arrive as intent extras (a conversation or vibe data) through onCreate and
 * onNewIntent, or as bus events while the activity lives. The Rx subscriptions started here go
 * into one disposable that onDestroy clears.
 */
package com.welratec.android.main

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.material.tabs.TabLayout
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.welratec.android.App
import com.welratec.android.R
import com.welratec.android.auth.CongratulationDialogFragment
import com.welratec.android.base.BaseActivity
import com.welratec.android.billing.BillingManager
import com.welratec.android.bus.FcmEvent
import com.welratec.android.bus.LogoutEvent
import com.welratec.android.bus.VibePushEvent
import com.welratec.android.chat.ChatFragment
import com.welratec.android.chat.ChatsListFragment
import com.welratec.android.chat.PsychicChatFragment
import com.welratec.android.horoscope.HoroscopeFragment
import com.welratec.android.profile.ProfileFragment
import com.welratec.android.rest.Api
import com.welratec.android.rest.pojo.response.user.User
import com.welratec.android.tarot.TarotPlusFragment
import com.welratec.android.tarot.TodayTarotFragment
import com.welratec.android.utils.Const
import com.welratec.android.utils.DialogUtils
import com.welratec.android.utils.ErrorUtils
import com.welratec.android.utils.UpdateUnreadListener
import com.welratec.android.utils.Utils
import com.welratec.android.vibes.VibeNotificationFragment
import com.welratec.android.vibes.VibesListFragment
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.BiConsumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlin.math.abs
import kotlinx.android.synthetic.main.activity_main2.*
import me.leolin.shortcutbadger.ShortcutBadger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

private const val TAG = "MainActivity"

class MainActivity : BaseActivity(), HomeFragment.Listener, UpdateUnreadListener {
	private lateinit var homeFragment: HomeFragment
	private lateinit var mInterstitialAd: InterstitialAd
	/**
	 * Callback for the interstitial now on screen; onAdClosed runs it once and then clears it, so
	 * a later ad does not repeat it.
	 */
	private var adClosedCallback: (() -> Unit)? = null
	/**
	 * Chats-tab badge value, set by requestUnreadChats and by updateInAppBadge for tab 2, and read
	 * back through getBadgeCount.
	 */
	private var unreadChatsCount = 0L
	val disposable = CompositeDisposable()
	private val preferences by lazy {
		PreferenceManager.getDefaultSharedPreferences(this)
	}
	/**
	 * Created once, so the adapter returns this same instance for page 2 and updateInAppBadge can
	 * reach the fragment the pager shows.
	 */
	val psychicsPagerFragment by lazy { PsychicsPagerFragment.newInstance("") }
	/**
	 * Same single instance is pager page 3, the target of startPlayVibes and refreshVibesCount
	 * calls.
	 */
	val vibesListFragment by lazy { VibesListFragment() }

	/**
	 * Lets onStart skip its refresh right after onCreate, which already requested chats and vibes;
	 * onNewIntent sets it back after a vibe push so the next onStart does not refresh on top of
	 * updateVibes.
	 */
	private var firstOnStart = true

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main2)
		firstOnStart = true
		// Cleared again in onDestroy.
		App.getInstance().isForeground = true
		// Without a session the user is a guest: only the regular pager is built, with no device
		// info, badge or vibe requests.
		if (App.getInstance().session != null) {
			ShortcutBadger.removeCount(this)
			// The token upload and the conversation-push check run only inside this Action, so
			// they depend on ErrorUtils.checkInternetConnection invoking it.
			ErrorUtils.checkInternetConnection(Action {
				val instanceId = FirebaseInstanceId.getInstance()
				instanceId.instanceId.addOnSuccessListener { instanceIdResult ->
					Utils.updateDeviceInfo(this, instanceIdResult.token, disposable)
				}

				checkLaunchFromNotification(intent)
			}, this)

			// Psychics get the two-page pager; tab 2 maps to pager page 0, the psychic chats list.
			if (App.getInstance().session!!.isPsychic) {
				submitPsychicUi(true)
				tabLayout.getTabAt(2)?.select()
			} else {
				setupPager(false)
			}
			requestUnreadChats()
			updateVibes()
		} else {
			setupPager(false)
		}
		// Must run before any showInterstitialAd call, since mInterstitialAd is lateinit and set
		// only here.
		initAds()
		congratulationDialog()
		// Unregistered in onDestroy and in onLogout.
		EventBus.getDefault().register(this)
	}

	private fun congratulationDialog() {
		// The flag defaults to true and is written false right after showing, so the dialog
		// appears only once per install's preferences.
		if (preferences.getBoolean(SHOW_CONG_DIALOG, true)) {
			CongratulationDialogFragment.newInstance().show(supportFragmentManager, null)
			preferences.edit().putBoolean(SHOW_CONG_DIALOG, false).apply()
		}
	}

	override fun onStart() {
		super.onStart()
		if (!firstOnStart) {
			refreshVibes()
			if (App.getInstance().session != null) {
				requestUnreadChats()
			}
		} else {
			firstOnStart = false
		}

		// The result goes to PREF_USER_SUBSCRIBED, read by isYesNoAllowed and needShowAds; until
		// the callback fires, the previously stored value applies.
		BillingManager.checkSubscription(this, Consumer<Boolean> {
			Log.d("MainActivity", "onStart: checkSubscription $it")
			preferences.edit().putBoolean("PREF_USER_SUBSCRIBED", it).apply()
		})
	}

	override fun onNewIntent(intent: Intent) {
		Log.d(TAG, "onNewIntent: ")
		super.onNewIntent(intent)
		// The new intent is passed on explicitly because this.intent still holds the launch
		// intent.
		checkLaunchFromNotification(intent)
		if (checkLaunchFromNotificationVibes(intent)) {
			firstOnStart = true
			updateVibes(intent)
		}
	}

	override fun onDestroy() {
		App.getInstance().isForeground = false
		EventBus.getDefault().unregister(this)
		disposable.clear()
		super.onDestroy()
	}

	/**
	 * Home menu positions: 0 and 5 switch tabs (1 and 2), 1 to 4 stack an overlay on containerTop
	 * with a back-stack entry; other positions do nothing.
	 */
	override fun onItemSelected(position: Int) {
		when (position) {
			0 -> tabLayout.getTabAt(1)?.select()
			1 -> supportFragmentManager.beginTransaction().add(
				R.id.containerTop, LuckyNumbersFragment()
			).addToBackStack(null).commit()
			2 -> supportFragmentManager.beginTransaction().add(
				R.id.containerTop, HoroscopeFragment()
			).addToBackStack(null).commit()
			3 -> {
				// Yes/no is gated by the daily limit in isYesNoAllowed; over the limit a premium
				// dialog is shown instead.
				if (isYesNoAllowed()) {
					supportFragmentManager.beginTransaction().add(
						R.id.containerTop, YesNoFragment()
					).addToBackStack(null).commit()
				} else {
					DialogUtils.goPremiumDialog(
						this,
						getString(R.string.dialog_message_max_yes_no),
						R.string.dialog_title_max_yes_no
					)
				}
			}
			4 -> {
				supportFragmentManager.beginTransaction().add(
					R.id.containerTop, TodayTarotFragment()
				).addToBackStack(null).commit()
			}
			5 -> tabLayout.getTabAt(2)?.select()
		}
	}

	override fun updateUnread() {
		Log.d(TAG, "updateUnread: readConversation")
		requestUnreadChats()
	}

	/**
	 * Refreshes vibes and, when the intent carries a vibe push and the refresh brought new data,
	 * downloads every remaining vibe video behind the blocking progress and then opens the vibes
	 * tab.
	 */
	fun updateVibes(intent: Intent = this.intent) {
		val vibeFromPush = checkLaunchFromNotificationVibes(intent)
		if (vibeFromPush) {
			showProgressBlocking(true)
		}
		// The callback gets the vibe count and whether the data was refreshed; the vibes badge
		// (tab 3) is updated on every call.
		disposable.add(
			App.getInstance().vibeManager.refreshFromRest { count, refreshed ->
				updateInAppBadge(count.toLong(), 3)
				if (vibeFromPush && refreshed) {
					if (vibeFromPush) {
						showProgressBlocking(true)
					}
					// One download per remaining vibe; onErrorReturn swaps a failure for an empty
					// File so one bad video does not fail the whole zip.
					val observables = mutableListOf<Single<*>>()
					for (notificationVibe in App.getInstance().vibeManager.getRemainingVibes()) {
						observables.add(
							Utils.loadVideo(
								this,
								notificationVibe.vibe?.getVideoPath(this),
								notificationVibe.vibe?.getVideoUrl(this)
							)
								.onErrorReturn { File("") }
						)
					}
					if (observables.isEmpty()) {
						showProgressBlocking(false)
					} else {
						// zip emits once all downloads finish, in parallel or not as loadVideo
						// decides, then the progress is hidden.
						disposable.add(
							Single.zip(
								observables,
								Function<Array<Any?>, Array<Any?>> { it })
								.subscribeOn(Schedulers.io())
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe(
									BiConsumer { it, error ->
										showProgressBlocking(false)
										// Selecting tab 3 lets its listener start playback; if it
										// is already selected, no selection event fires, so
										// playback is started directly.
										if (tabLayout.selectedTabPosition != 3) {
											tabLayout.getTabAt(3)?.select()
										} else {
											vibesListFragment.startPlayVibes()
										}
									}
								)
						)
					}
				} else if (vibeFromPush) {
					// No new data (the cached count, or a failed refresh): nothing is waited for.
					showProgressBlocking(false)
				}
			}
		)
	}

	/**
	 * Same refresh as updateVibes but silent: no progress and no tab change, only badge, count and
	 * a background prefetch of remaining vibe videos.
	 */
	private fun refreshVibes() {
		disposable.add(
			App.getInstance().vibeManager.refreshFromRest { count, refreshed ->
				updateInAppBadge(count.toLong(), 3)
				vibesListFragment.refreshVibesCount()
				if (refreshed) {
					val observables = mutableListOf<Single<*>>()
					for (notificationVibe in App.getInstance().vibeManager.getRemainingVibes()) {
						observables.add(
							Utils.loadVideo(
								this,
								notificationVibe.vibe?.getVideoPath(this),
								notificationVibe.vibe?.getVideoUrl(this)
							).onErrorReturn { File("") }
						)
					}
					if (observables.isNotEmpty()) {
						// When there are videos to fetch, all of the app's system notifications
						// are cancelled.
						val manager = getSystemService(NOTIFICATION_SERVICE)
						if (manager is android.app.NotificationManager) {
							manager.cancelAll()
						}
						disposable.add(
							Single.zip(observables,
								Function<Array<Any?>, Array<Any?>> { it })
								.subscribeOn(Schedulers.io())
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe()
						)
					}
				}
			}
		)
	}

	/**
	 * Rebuilds the adapter on each call; old page listeners are removed first so switching between
	 * psychic and regular layouts does not stack listeners.
	 */
	private fun setupPager(isPsychic: Boolean) {
		pager.clearOnPageChangeListeners()
		val profileFragment = ProfileFragment()
		homeFragment = HomeFragment()
		pager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
			// Psychic: page 0 is the chats list, page 1 the profile. Regular: pages 0 to 4 match
			// tabs 0 to 4.
			override fun getItem(pos: Int) = if (isPsychic) when (pos) {
				0 -> ChatsListFragment.newInstance(true)
				else -> profileFragment
			} else when (pos) {
				0 -> homeFragment
				1 -> TarotPlusFragment()
				2 -> psychicsPagerFragment
				3 -> vibesListFragment
				else -> profileFragment

			}

			override fun getCount() = if (isPsychic) 2 else 5
			// Returning null stores no fragment state, so pages come back through getItem rather
			// than restored state.
			override fun saveState() = null
		}
		pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
			override fun onPageScrolled(pos: Int, posOffset: Float, posOffsetPx: Int) {

			}

			// Keeps the tab in step with swipes: psychic page 0 selects tab 2 and page 1 tab 4;
			// regular pages select the same index.
			override fun onPageSelected(pos: Int) {
				if (isPsychic) {
					tabLayout.getTabAt( if (pos == 0) 2 else 4)?.select()
				} else {
					tabLayout.getTabAt(pos)?.select()
				}
				// The profile page re-checks login every time it is shown.
				if ((isPsychic && pos == 1) || !isPsychic && pos == 4) {
					profileFragment.checkLoginAndChangeUi()
				}
			}

			override fun onPageScrollStateChanged(state: Int) {

			}
		})
		setupTabs(isPsychic)
	}

	/**
	 * Clears old tab listeners so repeated calls from setupPager leave exactly one; tab 0 starts
	 * tinted white.
	 */
	private fun setupTabs(isPsychic: Boolean) {
		tabLayout.clearOnTabSelectedListeners()
		val selectedColor = ContextCompat.getColor(this, R.color.white)
		tabLayout.getTabAt(0)?.icon?.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN)
		// Custom badge views are attached only if absent, so later calls reuse the view holding
		// tvBadge.
		tabLayout.getTabAt(2)?.let { tab ->
			if (tab.customView == null) {
				tab.setCustomView(R.layout.view_tab_badge)
			}
		}
		tabLayout.getTabAt(3)?.let { tab ->
			if (tab.customView == null) {
				tab.setCustomView(R.layout.view_tab_badge)
			}
			tab.customView
				?.let {
					it.findViewById<TextView>(R.id.tv).setText(R.string.tab_title_vibes_short)
					it.findViewById<ImageView>(R.id.iv).setImageResource(R.drawable.nav_vibes)
				}
		}
		tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
			override fun onTabSelected(tab: TabLayout.Tab) {
				tab.icon?.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN)
				if (isPsychic) {
					// Psychic tabs map back to pages: tab 2 gives page 0, any other tab page 1.
					pager.setCurrentItem(if(tab.position == 2) 0 else 1)
				} else {
					// Smooth scroll only between neighbours: from page 0 to tab 1 (distance 1) it
					// animates, from page 0 to tab 3 (distance 3) it jumps.
					pager.setCurrentItem(
							tab.position,
							abs(pager.currentItem - tab.position) < 2
					)
					// Opening the vibes tab starts playback only when vibes are queued.
					if (tab.position == 3 && App.getInstance().vibeManager.getVibesCount() > 0){
						vibesListFragment.startPlayVibes()
					}
				}
			}

			override fun onTabUnselected(tab: TabLayout.Tab) {}
			override fun onTabReselected(tab: TabLayout.Tab) {}
		})
	}

	/**
	 * Acts only when the intent has a "conversation" extra: opens that chat and cancels every
	 * notification; otherwise nothing happens.
	 */
	internal fun checkLaunchFromNotification(intent: Intent) {
		Log.d(TAG, "checkLaunchFromNotification: ")
		val conversationUUID = intent.getStringExtra("conversation")
		if (conversationUUID != null) {
			Log.d(TAG, "checkLaunchFromNotification: 2")
			ErrorUtils.checkInternetConnection(Action {
				startChatFromPush(conversationUUID, intent)
			}, this)
			val manager = getSystemService(NOTIFICATION_SERVICE)
			if (manager is android.app.NotificationManager) {
				manager.cancelAll()
			}
		}
	}

	/**
	 * Only the presence of "vibeData" is checked, not its content.
	 */
	private fun checkLaunchFromNotificationVibes(intent: Intent) = intent.hasExtra("vibeData")

	/**
	 * Clears the whole back stack (null name with INCLUSIVE pops every entry), selects the chats
	 * tab, then opens the conversation from the sender's profile according to the session's role.
	 */
	internal fun startChatFromPush(conversationUUID: String?, intent: Intent) {
		Log.d(
			"TAG",
			"startChatFromPush: 1 supportFragmentManager.backStackEntryCount ${supportFragmentManager.backStackEntryCount}"
		)
		supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

		Log.d(
			"TAG",
			"startChatFromPush: 2 supportFragmentManager.backStackEntryCount ${supportFragmentManager.backStackEntryCount}"
		)
		tabLayout.getTabAt(2)?.select()
		if (App.getInstance().session.isPsychic) {
			// The blocking progress covers the profile fetch and is hidden on success and on error
			// alike.
			showProgressBlocking(true)
			disposable.add(Api.getInstance().user().getNonPsychicProfileByUUID(intent.getStringExtra("sender"))
				.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe({
					showProgressBlocking(false)
					// The fetched user is passed to the chat fragment as a Gson JSON string.
					supportFragmentManager
						.beginTransaction()
						.add(
							R.id.containerTop,
							PsychicChatFragment.newInstance(Gson().toJson(it.user, User::class.java), conversationUUID)
						)
						.addToBackStack(null)
						.commit()
					Log.d(
						"TAG",
						"startChatFromPush: 4 supportFragmentManager.backStackEntryCount ${supportFragmentManager.backStackEntryCount}"
					)
				},
					{
						showProgressBlocking(false)
						Log.d("TAG", "startChatFromPush: error ${it.message}")
					}
				))
		} else {

			// Non-psychics get the chats list stacked first, so going back from the chat lands on
			// that list.
			supportFragmentManager
				.beginTransaction()
				.add(R.id.containerTop, ChatsListFragment.newInstance(false))
				.addToBackStack(null)
				.commit()
			Log.d(
				"TAG",
				"startChatFromPush: 3 supportFragmentManager.backStackEntryCount ${supportFragmentManager.backStackEntryCount}"
			)
			showProgressBlocking(true)
			disposable.add(Api.getInstance().user().getPsychicProfileByUUID(intent.getStringExtra("sender"))
				.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe({
					showProgressBlocking(false)
					supportFragmentManager
						.beginTransaction()
						.add(
							R.id.containerTop,
							ChatFragment.newInstance(Gson().toJson(it.user, User::class.java), conversationUUID,
								true,
								false))
						.addToBackStack(null)
						.commit()
					Log.d(
						"TAG",
						"startChatFromPush: 4 supportFragmentManager.backStackEntryCount ${supportFragmentManager.backStackEntryCount}"
					)
				},
					{
						showProgressBlocking(false)
						Log.d("TAG", "startChatFromPush: error ${it.message}")
					})
			)
		}
	}

	/**
	 * Loads the first interstitial; each close loads the next, so one is usually ready, then runs
	 * and clears the stored callback.
	 */
	private fun initAds() = MobileAds.initialize(this, getString(R.string.ads_app_id)).also {
		mInterstitialAd = InterstitialAd(this).apply {
			adUnitId = getString(R.string.ads_interstitial_id)
			loadAd(AdRequest.Builder().build())
		}
		mInterstitialAd.adListener = object : AdListener() {
			override fun onAdClosed() {
				mInterstitialAd.loadAd(AdRequest.Builder().build())
				adClosedCallback?.invoke()
				adClosedCallback = null
			}
		}
	}


	// Free users get at most three yes/no answers within the last day.
	fun isYesNoAllowed(): Boolean {
		val preferences = preferences
		// Order of checks: subscribed allows; PREF_SHOW_ADS false allows; otherwise stored
		// timestamps older than Const.DAY_DELAY are dropped, the pruned list is written back (null
		// if empty), and fewer than 3 allows. Three recent timestamps give size 3, so false.
		return if (preferences.getBoolean("PREF_USER_SUBSCRIBED", false)) {
			true
		} else if (preferences.getBoolean(PREF_SHOW_ADS, true)) {
			val string = preferences.getString(PREF_LAST_REQUEST_TIME, null)
			if (string != null) {
				val currentTime = System.currentTimeMillis()
				// joinToString uses ", " as separator by default, and this trim is what lets such
				// a written list parse again.
				val longs = string.split(",").map { it.trim().toLong() }
					.filter { it > currentTime - Const.DAY_DELAY }
				preferences.edit().putString(
					PREF_LAST_REQUEST_TIME,
					if (longs.isNotEmpty()) longs.joinToString { it.toString() } else null
				).apply()
				longs.size < 3
			} else {
				true
			}
		} else {
			true
		}
	}

	/**
	 * Counts the timestamps inside the day window the same way as isYesNoAllowed, without writing
	 * anything back.
	 */
	private fun askedYesNoCount(): Int {
		val preferences = preferences
		val string = preferences.getString(PREF_LAST_REQUEST_TIME, null)
		return if (string != null) {
			val longs = string.split(",")
				.map { it.trim().toLong() }
				.filter { it > System.currentTimeMillis() - Const.DAY_DELAY }
			longs.size
		} else 0
	}

	/**
	 * Psychics read the total from the unread-count endpoint; others count conversations among
	 * getConversations(0, 50) whose message is present and read is false. With read values false,
	 * true and null the count is 1. Errors are only logged and leave the badge unchanged.
	 */
	private fun requestUnreadChats() {
		disposable.add(
			if (App.getInstance()?.session?.isPsychic == true) {
				Api.getInstance()
					.chat()
					.unreadCount
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe({
						unreadChatsCount = it.pagination.total.toLong()
						updateInAppBadge(unreadChatsCount)
					}, {
						Log.d(TAG, "requestUnreadChats: error $it")
					})
			} else {
				Api.getInstance().chat().getConversations(0, 50)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe({
						unreadChatsCount = 0
						it.data?.filter { it.message != null }?.forEach {
							if (it.read != null && !it.read) {
								unreadChatsCount++
							}
						}
						updateInAppBadge(unreadChatsCount)
					}, {
						Log.d(TAG, "requestUnreadChats: error $it")
					})
			}
		)
	}

	/**
	 * A null tab means the chats tab 2. A positive count is shown as text; zero or less hides the
	 * badge and cancels all notifications.
	 */
	fun updateInAppBadge(count: Long, tab: Int? = null) {
		// Only an explicit tab 2 stores the count; requestUnreadChats sets unreadChatsCount itself
		// before calling here.
		if (tab == 2) {
			unreadChatsCount = count
		}
		tabLayout.getTabAt(tab ?: 2)?.let { tab ->
			tab.customView?.findViewById<TextView>(R.id.tvBadge)?.let { tvBadge ->

				if (count > 0) {
					tvBadge.visibility = View.VISIBLE
					tvBadge.text = count.toString()
				} else {
					tvBadge.visibility = View.GONE
					clearOldNotifications()
				}
				// The psychics pager's chat badge is updated only for the chats tab, while that fragment is resumed.
				if (tab.position == 2 && psychicsPagerFragment.isResumed) {
					psychicsPagerFragment.updateBadge(count)
				}
			}
		}
	}

	fun getBadgeCount(): Long {
		return unreadChatsCount
	}


	private fun clearOldNotifications() {
		val manager = getSystemService(NOTIFICATION_SERVICE)
		if (manager is android.app.NotificationManager) {
			manager.cancelAll()
		}
	}

	/**
	 * Shows or hides the full-screen containerProgressBlocking overlay.
	 */
	fun showProgressBlocking(show: Boolean) {
		containerProgressBlocking.visibility = if (show) View.VISIBLE else View.GONE
	}

	/**
	 * The callback runs at once when offline, when ads are off, when coming from yes/no with
	 * exactly one answer in the window, or when the ad is neither loaded nor loading; otherwise it
	 * is stored and run when the shown ad closes.
	 */
	fun showInterstitialAd(
		fromYesNo: Boolean = false,
		adClosedCallback: (() -> Unit)? = null
	) {
		Log.d("MainActivity", "showInterstitialAd: askedYesNoCount() ${askedYesNoCount()} ${mInterstitialAd.isLoaded} ${mInterstitialAd.isLoading}")
		if (!Utils.checkNetworkConnection(this)) {
			adClosedCallback?.invoke()
			return
		}
		if (needShowAds()) {
			// && binds tighter than ||: the first yes/no answer skips the ad, a second one with an
			// ad loaded shows it.
			if (fromYesNo && askedYesNoCount() == 1 || !mInterstitialAd.isLoaded && !mInterstitialAd.isLoading) {
				adClosedCallback?.invoke()
			} else {
				this.adClosedCallback = adClosedCallback
				mInterstitialAd.show()
			}
		} else {
			adClosedCallback?.invoke()
		}
	}

	/**
	 * Ads are on by default and off once subscribed.
	 */
	fun needShowAds(): Boolean {
		return preferences.getBoolean(PREF_SHOW_ADS, true) && !preferences.getBoolean("PREF_USER_SUBSCRIBED", false)
	}

	/**
	 * Hides or shows tab views 0, 1 and 3 in the tab strip (the layout's first child), rebuilds
	 * the pager, and with change jumps to the profile page 50 ms later on the main thread.
	 */
	fun submitPsychicUi(isPsychic: Boolean, change: Boolean = false) {
		if (isPsychic) {
			tabLayout.getChildAt(0).let {
				(it as? ViewGroup)?.getChildAt(0)?.visibility = View.GONE
				(it as? ViewGroup)?.getChildAt(1)?.visibility = View.GONE
                (it as? ViewGroup)?.getChildAt(3)?.visibility = View.GONE
            }
			setupPager(true)
			if (change) {
				pager.postDelayed({
					pager.setCurrentItem(1, false)
				}, 50)
			}
		} else {
			tabLayout.getChildAt(0).let {
				(it as? ViewGroup)?.getChildAt(0)?.visibility = View.VISIBLE
				(it as? ViewGroup)?.getChildAt(1)?.visibility = View.VISIBLE
                (it as? ViewGroup)?.getChildAt(3)?.visibility = View.VISIBLE
            }
			setupPager(false)
			if (change) {
				pager.postDelayed({
					pager.setCurrentItem(4, false)
				}, 50)
			}
		}
	}

	/**
	 * homeFragment is set by setupPager, so this must not run before onCreate has built the pager.
	 */
	fun refreshHomeFragment() {
		homeFragment.initTodaysTarot()
	}

	companion object {
		const val PREF_LAST_REQUEST_TIME = "PREF_LAST_REQUEST_TIME_Y_N"
		const val PREF_SHOW_ADS = "PREF_SHOW_ADS"
		const val SHOW_CONG_DIALOG = "SHOW_CONG_DIALOG"
	}

	/**
	 * A chat push only re-requests the unread counts.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(fcmEvent: FcmEvent) {
		updateUnread()
	}

	/**
	 * The vibe is added, counted and announced only after its video has been downloaded; the
	 * banner replaces any previous one with the same tag.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(vibePushEvent: VibePushEvent) {
		disposable.add(Utils.loadVideo(this, vibePushEvent.data.vibe?.getVideoPath(this),
			vibePushEvent.data.vibe?.getVideoUrl(this), io.reactivex.functions.Consumer<File> {
				App.getInstance()
					.vibeManager.addVibe(vibePushEvent.data)
				updateInAppBadge(App.getInstance().vibeManager.getVibesCount().toLong(), 3)
				vibesListFragment.refreshVibesCount()
				val notificationFragment = VibeNotificationFragment.newInstance(
					vibePushEvent.data.vibe?.name,
					vibePushEvent.data.vibe?.text,
					vibePushEvent.data.vibe?.getPushImage(this)
				)
				notificationFragment.listener = {
					if (tabLayout.selectedTabPosition != 3) {
						tabLayout.getTabAt(3)?.select()
					} else {
						vibesListFragment.startPlayVibes()
					}
				}
				supportFragmentManager.findFragmentByTag(VibeNotificationFragment.FRAGMENT_TAG)?.let {
				    // commitAllowingStateLoss lets the banner change even after the state has been
				    // saved.
				    supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
                }
				supportFragmentManager.beginTransaction()
					.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
					.add(R.id.containerNotification, notificationFragment, VibeNotificationFragment.FRAGMENT_TAG)
					.commitAllowingStateLoss()
			}))
	}

	/**
	 * Removes every fragment (errors ignored), unregisters, cancels notifications and recreates
	 * the activity, so onCreate runs again with the current session and registers again.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onLogout(logoutEvent: LogoutEvent) {
		vibesListFragment.refreshVibesCount()
		try {
			for (fragment in supportFragmentManager.fragments) {
				supportFragmentManager.beginTransaction().remove(fragment).commit()
			}
		} catch (e: Exception) {}
		EventBus.getDefault().unregister(this)
		val manager = getSystemService(NOTIFICATION_SERVICE)
		if (manager is android.app.NotificationManager) {
			manager.cancelAll()
		}
		recreate()
	}

}
