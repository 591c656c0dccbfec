/*
 * Tests the purchase and reward rules kept by UserHelper, UserPurchaseDao, SignatureVerifier and
 * BillingManager. Local purchases live in the database reset by TestSupport.freshDatabase, and
 * remote ones in the Firestore user_purchase collection. Order ids carry System.nanoTime so a
 * document written by another test cannot match. Signatures are real SHA1withRSA ones made from
 * freshly generated key pairs. Sync timing is driven by preference stamps written directly, and
 * the synced counter records how often a sync reported success.
 */
package com.selrivio.puzzle.sudoku

import app.billing.BillingManager
import app.billing.SignatureVerifier
import app.dao.*
import app.storage.UserHelper
import com.android.billingclient.api.*
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import com.selrivio.puzzle.sudoku.model.*
import com.selrivio.puzzle.sudoku.view.DashboardActivity
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import java.security.*
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class PurchaseRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val now get() = System.currentTimeMillis()
    private val store = FirebaseFirestore.getInstance().collection("user_purchase")
    /**
     * Counts success callbacks, so a test can tell whether a sync completed once, twice or not at
     * all.
     */
    private var synced = 0
    private val callback = object : SyncCallback {
        override fun success() { synced++ }
        override fun failure() {}
    }

    @Before
    fun setUp() = TestSupport.freshDatabase()

    /**
     * The defaults give state 1 and acknowledgement true, the combination the DAO checks below
     * treat as owned.
     */
    private fun purchase(sku: String, order: String, units: Long, state: Int = 1, ack: Boolean = true, pending: Boolean = false, time: Long = 1) =
        UserPurchase(sku, order, "u", "t", time, state, ack, true, units, pending)

    private fun local(order: String) = UserPurchaseDao.getPurchaseByOrderId(order)
    /**
     * Reads back from Firestore by orderId and maps every matching document to UserPurchase, so an
     * empty list means nothing was uploaded.
     */
    private fun remote(order: String) = store.whereIn("orderId", listOf(order)).get().result.documents.map { it.toObject(UserPurchase::class.java)!! }
    /**
     * Each call makes a new 1024-bit RSA pair, so a second call gives an unrelated key for the
     * wrong-key cases.
     */
    private fun keys() = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
    /**
     * Encodes the public key's standard encoded form as Base64, the format passed to the verifier
     * and to BillingManager.
     */
    private fun KeyPair.key() = Base64.getEncoder().encodeToString(public.encoded)
    /**
     * Signs the UTF-8 bytes of the string and returns the signature in Base64, the shape a
     * purchase delivers alongside its JSON.
     */
    private fun KeyPair.sign(data: String) = Signature.getInstance("SHA1withRSA").run {
        initSign(private); update(data.toByteArray()); Base64.getEncoder().encodeToString(sign())
    }

    // One timed reward a day and none at the cap; a capped day is used up all the same.
    @Test
    fun dailyRewardCap() {
        UserHelper.addTimeBasedRewards(app)
        UserHelper.addTimeBasedRewards(app)
        assertEquals(1, UserHelper.getHintPoints(app))
        // Moving the stamp two days back makes a reward due again, yet with one point already held
        // nothing is added.
        PreferencesDao.putLong(app, "PREF_REWARD_POINTS_ADD_TIME", now - 2 * 86_400_000)
        UserHelper.addTimeBasedRewards(app)
        assertEquals(1, UserHelper.getHintPoints(app))
        PreferencesDao.putInt(app, "PREF_HINT_POINTS", 0)
        // This call still adds nothing although points are now 0, which holds only if the capped
        // call above refreshed the reward stamp.
        UserHelper.addTimeBasedRewards(app)
        assertEquals(0, UserHelper.getHintPoints(app))
    }

    // Downsync keeps a local count smaller than the server's, flags it for upsync, and runs once.
    @Test
    fun downsyncKeepsSmallerUnits() {
        val order = "GPA.down${System.nanoTime()}"
        UserPurchaseDao.insertPurchase(null, purchase("remove_ads", order, 2))
        store.document(order).set(purchase("remove_ads", order, 4))
        // The second round must do nothing; the count stays at 1, so downsync runs once.
        repeat(2) { UserHelper.downsyncPurchases(app, callback); TestSupport.idle() }
        // The local count of 2 wins over the server's 4, and upSyncPending turns true so the
        // smaller value is sent back up later.
        assertEquals(listOf(2L, true), local(order)!!.run { listOf(productUnit, upSyncPending) })
        assertEquals(1, synced)
    }

    // Upsync waits for the first downsync and the throttle interval, then sends pending purchases once.
    @Test
    fun upsyncThrottle() {
        val order = "GPA.up${System.nanoTime()}"
        UserPurchaseDao.insertPurchase(null, purchase("remove_ads", order, 5, pending = true))
        // This call comes before the downsync flag is set, so it must not upload.
        UserHelper.upsyncPurchases(callback)
        PreferencesDao.putBoolean(app, "PREF_ONE_TIME_USER_PURCHASE_DOWNSYNC_DONE", true)
        // 1,000,000 ms is about 17 minutes, still inside the throttle; the 3,700,000 ms below is
        // just over an hour (3,600,000 ms), which lets the upload go.
        PreferencesDao.putLong(app, "PREF_LAST_USER_PURCHASE_UP_SYNC_TIME", now - 1_000_000)
        UserHelper.upsyncPurchases(callback)
        assertEquals(listOf(0, 0), listOf(remote(order).size, synced))
        PreferencesDao.putLong(app, "PREF_LAST_USER_PURCHASE_UP_SYNC_TIME", now - 3_700_000)
        UserHelper.upsyncPurchases(callback)
        assertEquals(5L, remote(order).single().productUnit)
        assertFalse(local(order)!!.upSyncPending)
        assertEquals(1, synced)
        // The upload stamp is renewed to within the last minute, restarting the throttle.
        assertTrue(PreferencesDao.getLong(app, "PREF_LAST_USER_PURCHASE_UP_SYNC_TIME") > now - 60_000)
    }

    // SHA1withRSA: only the signing key's signature over the exact data verifies.
    @Test
    fun signatureVerifier() {
        val k = keys()
        val data = """{"orderId":"GPA.1"}"""
        val sig = k.sign(data)
        assertTrue(SignatureVerifier.verifyPurchase(k.key(), data, sig))
        // Replacing 1 with 2 changes the signed JSON by one character, which is enough to fail.
        assertFalse(SignatureVerifier.verifyPurchase(k.key(), data.replace("1", "2"), sig))
        assertFalse(SignatureVerifier.verifyPurchase(keys().key(), data, sig))
        assertFalse(SignatureVerifier.verifyPurchase(k.key(), data, "bm8="))
        // A key string that is not valid Base64 must yield false rather than throw.
        assertFalse(SignatureVerifier.verifyPurchase("no key", data, sig))
    }

    // BillingManager stores no purchase that fails verification; a verified one gets the default units, later its stored ones.
    @Test
    fun billingDropsUnverifiedPurchase() {
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val billing = dashboard.requireBillingManager()
        val order = "GPA.bill${System.nanoTime()}"
        val json = """{"orderId":"$order","productId":"remove_ads","purchaseToken":"t","purchaseTime":1,"purchaseState":0}"""
        val k = keys()
        // Response code 0 is the billing library's OK, so only the signature decides whether the
        // purchase is stored.
        fun deliver(signer: KeyPair) = billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), listOf(Purchase(json, signer.sign(json))))
        // The manager still holds its own public key, which did not sign this data, so nothing is
        // stored.
        deliver(k)
        assertNull(local(order))
        // Reflection swaps in the test key, so signatures made with k verify from here on.
        BillingManager::class.java.getDeclaredField("base64PublicKey").apply { isAccessible = true }.set(billing, k.key())
        deliver(keys())
        assertNull(local(order))
        deliver(k)
        // A newly verified remove_ads purchase is stored with 5 units and makes
        // hasRemoveAdsPurchase true.
        assertEquals(5L, local(order)!!.productUnit)
        assertTrue(UserPurchaseDao.hasRemoveAdsPurchase())
        // After the stored units drop to 2, a repeated delivery of the same order must keep 2
        // rather than reset to the default.
        UserPurchaseDao.insertPurchase(null, local(order)!!.apply { productUnit = 2 })
        deliver(k)
        assertEquals(2L, local(order)!!.productUnit)
    }

    // Save and restore round-trips every field; one row per SKU; units and ownership follow SKU, state and acknowledgement.
    @Test
    fun purchaseDaoSaveRestore() {
        val p = purchase("remove_ads", "GPA.1", 4, pending = true)
        UserPurchaseDao.insertPurchase(null, p)
        // Comparing the Gson JSON of both objects checks every serialized field at once.
        assertEquals(Gson().toJson(p), Gson().toJson(local("GPA.1")))
        assertTrue(UserPurchaseDao.isSkuPurchased("remove_ads"))
        assertEquals(listOf("GPA.1"), UserPurchaseDao.getPendingSyncPurchases().map { it.orderId })
        UserPurchaseDao.insertPurchase(null, purchase("hints", "GPA.2", 10, time = 2))
        UserPurchaseDao.insertPurchase(null, purchase("remove_ads", "GPA.3", 6, ack = false))
        // GPA.3 has the same SKU as GPA.1 and replaces it, leaving one row per SKU.
        assertNull(local("GPA.1"))
        assertEquals(listOf("GPA.2", "GPA.3"), UserPurchaseDao.getAllPurchases().map { it.orderId })
        // Without acknowledgement the SKU no longer counts as purchased, yet the next line shows
        // it still hides ads and its 6 units count.
        assertFalse(UserPurchaseDao.isSkuPurchased("remove_ads"))
        assertEquals(listOf(true, 6), listOf(UserPurchaseDao.hasRemoveAdsPurchase(), UserPurchaseDao.getTotalProductUnits()))
        UserPurchaseDao.insertPurchase(null, purchase("remove_ads", "GPA.4", 6, state = 0))
        // State 0 drops the purchase from both checks, so they fall to false and 0.
        assertEquals(listOf(false, 0), listOf(UserPurchaseDao.hasRemoveAdsPurchase(), UserPurchaseDao.getTotalProductUnits()))
    }
}
