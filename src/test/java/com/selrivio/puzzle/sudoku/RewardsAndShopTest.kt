/*
 * Drives DashboardActivity through its popups: the rewards popup reached from the hint counter,
 * the shop, the rate and feedback flow, and the purchase sync that runs on resume. Every popup is
 * inflated into the single popupView frame, so open checks that this frame is visible and has
 * children. tap clicks a view and then idles the main looper for 300 ms so posted work completes.
 * Each test starts from a fresh database, and the remote writes to Firebase Realtime Database and
 * Firestore are read back to check what the app sent.
 */
package com.selrivio.puzzle.sudoku

import android.view.View
import android.widget.*
import app.dao.*
import app.popup.PopupHelper
import app.storage.UserHelper
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.firebase.database.*
import com.google.firebase.firestore.FirebaseFirestore
import com.selrivio.puzzle.sudoku.model.UserPurchase
import com.selrivio.puzzle.sudoku.view.DashboardActivity
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RewardsAndShopTest {
    @Before
    fun setUp() = TestSupport.freshDatabase()

    /**
     * Returns the controller rather than the activity, so purchaseSync can drive pause and resume
     * on it.
     */
    private fun dashboard() = Robolectric.buildActivity(DashboardActivity::class.java).setup().also { TestSupport.idle(300) }

    private val DashboardActivity.popup get() = findViewById<FrameLayout>(R.id.popupView)
    /**
     * Both conditions must hold; a visible but empty frame counts as closed.
     */
    private fun DashboardActivity.open() = popup.visibility == View.VISIBLE && popup.childCount > 0
    private fun DashboardActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Falls back to the activity layout when the popup has no view with that id, so one helper
     * taps both dashboard buttons and popup buttons.
     */
    private fun DashboardActivity.tap(id: Int) {
        (popup.findViewById<View>(id) ?: findViewById<View>(id)).performClick()
        TestSupport.idle(300)
    }

    /**
     * Every purchase here is an acknowledged remove_ads in state 1, so a stored one counts as
     * owned; only units and the pending flag vary.
     */
    private fun purchase(order: String, units: Long, pending: Boolean = false) =
        UserPurchase("remove_ads", order, null, "t", 1, 1, true, false, units, pending)

    // Countdown, no-ads message, a handed-in ad adds hints, remove-ads opens the shop popup.
    @Test
    fun rewardsPopupFromHintCounter() {
        val a = dashboard().get()
        val hints = UserHelper.getTotalHintPoints(a)
        a.tap(R.id.clDiamondAndCoins)
        // The timer must read 23 or 24 hours in H:MM:SS form, meaning the next timed reward is
        // about a day away.
        assertTrue(Regex("2[34]:[0-5]\\d:[0-5]\\d").matches(a.text(R.id.tvRewardTimer)))
        a.tap(R.id.tvWatchAdCTA)
        assertEquals("No Ads Available right now.", ShadowToast.getTextOfLatestToast())
        // Setting RewardedAd.testAd makes an ad available, so the next Watch Ad tap grants a
        // reward instead of the toast.
        RewardedAd.testAd = RewardedAd()
        a.tap(R.id.clDiamondAndCoins)
        a.tap(R.id.tvWatchAdCTA)
        // The on-screen counter and the stored total must both rise by exactly one hint.
        assertEquals("${hints + 1}", a.text(R.id.tvHintCount))
        assertEquals(hints + 1, UserHelper.getTotalHintPoints(a))
        a.tap(R.id.clDiamondAndCoins)
        a.tap(R.id.tv_RemoveAdsCTA)
        assertNotNull(a.popup.findViewById(R.id.cvSubscription))
    }

    // Unavailable billing leaves the shop loading and buys nothing; a stored purchase hides ads and shop, adds units.
    @Test
    fun shopAndStoredPurchase() {
        val a = dashboard().get()
        a.tap(R.id.ivShop)
        // With billing unavailable the shop stays on its spinner with the content invisible, and
        // nothing gets stored.
        assertEquals(View.VISIBLE, a.popup.findViewById<View>(R.id.subscriptionProgress).visibility)
        assertEquals(View.INVISIBLE, a.popup.findViewById<View>(R.id.groupSubscriptionContent).visibility)
        a.tap(R.id.ivSubscriptionClose)
        assertFalse(a.open())
        assertTrue(UserPurchaseDao.getAllPurchases().isEmpty())
        UserPurchaseDao.insertPurchase(null, purchase("GPA.shop", 5))
        // A new dashboard reads the stored purchase at startup, hiding the banner and the shop
        // icon.
        val b = dashboard().get()
        assertEquals(View.GONE, b.findViewById<View>(R.id.adView).visibility)
        assertEquals(View.GONE, b.findViewById<View>(R.id.ivShop).visibility)
        // The counter shows the hint points plus the purchase's 5 units.
        assertEquals("${UserHelper.getHintPoints(b) + 5}", b.text(R.id.tvHintCount))
    }

    // Rate opens the store, feedback (empty refused, then saved), ask me later, already rated.
    @Test
    fun ratePopup() {
        val a = dashboard().get()
        a.tap(R.id.ivRateUs)
        a.tap(R.id.tvRateUsCTA)
        // The rate button must start an activity for the Play Store package, with the app's own id
        // in the details link.
        val store = shadowOf(a).nextStartedActivity
        assertEquals("com.android.vending", store.`package`)
        assertTrue(store.dataString!!.contains("details?id=${a.packageName}"))
        assertFalse(a.open())
        a.tap(R.id.ivRateUs)
        a.tap(R.id.tvFeedbackUsCTA)
        a.tap(R.id.tvFeedbackCTA)
        // An empty feedback field is refused with a toast, and the popup stays open.
        assertEquals(a.getString(R.string.input_your_feedback), ShadowToast.getTextOfLatestToast())
        assertTrue(a.open())
        // nanoTime makes the text unique, so the lookup below finds this run's entry and not an
        // older one.
        val text = "Fine game ${System.nanoTime()}"
        a.popup.findViewById<EditText>(R.id.etFeedback).setText(text)
        a.tap(R.id.tvFeedbackCTA)
        assertFalse(a.open())
        var saved: Map<*, *>? = null
        // The write may arrive later, so the loop asks up to 100 times, idling the looper and
        // sleeping 20 ms between asks, and stops once the entry appears.
        for (i in 0 until 100) {
            FirebaseDatabase.getInstance().getReference("feedback_data").addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    saved = snapshot.children.map { it.getValue() as Map<*, *> }.firstOrNull { it["feedback"] == text }
                }
                override fun onCancelled(error: DatabaseError) {}
            })
            TestSupport.idle(20)
            if (saved != null) break
            Thread.sleep(20)
        }
        // With no email given, the saved entry holds an empty string for it.
        assertEquals("", saved!!["email"])
        a.tap(R.id.ivRateUs)
        a.tap(R.id.tvAskMeLaterCTA)
        assertFalse(a.open())
        // Shown directly with the launch source, the popup labels its feedback button with the
        // already-rated text; tapping it stores PREF_ALREADY_RATED and closes the popup.
        PopupHelper.showRatePopup(a, a.popup, "launch", DashboardActivity.PopupCloseCallback(a))
        assertEquals(a.getString(R.string.rate_btn_no_already), a.text(R.id.tvFeedbackUsCTA))
        a.tap(R.id.tvFeedbackUsCTA)
        assertTrue(PreferencesDao.getBoolean(a, "PREF_ALREADY_RATED"))
        assertFalse(a.open())
    }

    // Back on the dashboard a pending purchase goes up to Firestore, and a smaller server unit count comes down.
    @Test
    fun purchaseSync() {
        val order = "GPA.sync.${System.nanoTime()}"
        val store = FirebaseFirestore.getInstance().collection("user_purchase")
        UserPurchaseDao.insertPurchase(null, purchase(order, 5, pending = true))
        val c = dashboard()
        // Pausing and resuming runs the dashboard's sync, which uploads the pending purchase with
        // its 5 units and clears its pending flag.
        c.pause().resume()
        TestSupport.idle(300)
        assertEquals(5L, store.whereIn("orderId", listOf(order)).get().result.documents.single().toObject(UserPurchase::class.java)!!.productUnit)
        assertFalse(UserPurchaseDao.getPurchaseByOrderId(order)!!.upSyncPending)
        // The server copy now holds 2 units; clearing the one-time downsync flag lets the next
        // resume fetch it.
        store.document(order).set(purchase(order, 2))
        PreferencesDao.putBoolean(c.get(), "PREF_ONE_TIME_USER_PURCHASE_DOWNSYNC_DONE", false)
        c.pause().resume()
        TestSupport.idle(300)
        // The smaller server count replaces the local 5, and the counter shows the hint points
        // plus 2.
        assertEquals(2L, UserPurchaseDao.getPurchaseByOrderId(order)!!.productUnit)
        assertEquals("${UserHelper.getHintPoints(c.get()) + 2}", c.get().text(R.id.tvHintCount))
    }
}
