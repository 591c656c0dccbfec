package app.billing

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import app.config.ConfigLoader
import app.dao.UserPurchaseDao
import app.popup.LogHelper
import com.selrivio.puzzle.sudoku.model.UserPurchase
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import java.io.IOException

/**
 * Handles the Google Play Billing connection, purchases and SKU queries.
 */
class BillingManager internal constructor(
    private val mActivity: Activity,
    private val mBillingUpdatesListener: BillingUpdatesListener
) : PurchasesUpdatedListener {

    // Billing client
    var mBillingClient: BillingClient? = null
        private set

    // List of purchases made
    private val purchases = ArrayList<Purchase>()

    val logTag = "BillingManager"

    // This object is never modified after it is created
    private val base64PublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAojVpAq3cj6PXJs0vgxz68X+6RcZc/IXM8sLN7vfouzPWNp8N8j3DtzRsCoydL51GnVTnxbFIKT3UAgshOASBP7tahF+E98N1U04NKDPzXZd0eaUOYNfoSSIp8HAFZrsF2f1xlQL2RN1OQwRRgDvQfoofzcwBHy8hxqpTLS53lZGaa3oaSY1+2Mn/+ceiZv0tjpnyG/AbtgpmjjNZ3f7nqJX/dwUf81FVcu9ayLCh13D0n4EiiL9TF1h5kC6pd2kAYDlu2zLLVzoqAgRLy9JHO/051ve0vjLtutE0WI7MPGhWPFr6x59vLUY77l0WZVqmJCovkwFeNrMjQyGaRP6s+QIDAQAB"

    var responseCode: Int = NO_RESPONSE
        private set

    // Is setup successful?
    private var connected = false

    // Purchase tokens that are already scheduled to be acknowledged
    private var consumingTokens: MutableSet<String>? = null

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     *
     *
     * Note: It's strongly recommended to perform such check on your backend since hackers can
     * replace this method with "constant true" if they decompile/rebuild your app.
     *
     */
    fun verifyPurchase(signedData: String, signature: String): Boolean {
        // A key that still holds this placeholder text fails immediately instead of silently
        // rejecting every purchase.
        if (base64PublicKey.contains("CONSTRUCT_YOUR")) {
            throw RuntimeException("Please update your app's public key at: "
                    + "BASE_64_ENCODED_PUBLIC_KEY")
        }
        // An IOException during verification leaves this false, so the purchase is treated as
        // unverified.
        var isValid = false
        try {
            isValid = SignatureVerifier.verifyPurchase(base64PublicKey, signedData, signature)
        } catch (e: IOException) {
            LogHelper.logMessage(logTag, "Got an exception trying to validate a purchase: $e")
        }
        return isValid
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        val responseCode = billingResult.responseCode

        if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            for (purchase in list) {
                processPurchase(purchase)
                // processPurchase adds only purchases whose signature verifies, so this skips
                // unverified ones before anything is stored.
                if (!purchases.contains(purchase)) {
                    continue
                }
                // Only the first SKU of a purchase is checked, and only "remove_ads" purchases are
                // written to the DAO.
                if(purchase.skus[0] == "remove_ads"){
                    val existingPurchase = UserPurchaseDao.getPurchaseByOrderId(purchase.orderId)
                    // A purchase already stored under this order ID keeps its productUnit and
                    // upSyncPending. A new one starts with the configured default unit and no
                    // pending sync.
                    val userPurchaseObj: UserPurchase = if (existingPurchase != null) {
                        UserPurchase(purchase.skus[0], purchase.orderId, null,
                            purchase.purchaseToken, purchase.purchaseTime, purchase.purchaseState,
                            purchase.isAcknowledged, purchase.isAutoRenewing,
                            existingPurchase.productUnit, existingPurchase.upSyncPending)
                    } else {
                        UserPurchase(purchase.skus[0], purchase.orderId, null,
                            purchase.purchaseToken, purchase.purchaseTime, purchase.purchaseState,
                            purchase.isAcknowledged, purchase.isAutoRenewing,
                            ConfigLoader.defaultProductUnit(), false)
                    }

                    UserPurchaseDao.insertPurchase(null,userPurchaseObj)

                }

            }
            // The listener receives the whole accumulated list, not just this batch. It is not
            // called at all when the result is not OK or the list is null.
            mBillingUpdatesListener.onPurchasesUpdated(purchases)
        }
    }

    interface BillingUpdatesListener {
        fun onSetupFinished()

        fun onBillingResult(billingResult: BillingResult?)

        fun onPurchasesUpdated(purchases: List<Purchase?>?)
    }

    init {
        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build()

        // Once setup succeeds, the listener is told first, and then owned purchases are loaded.
        startConnection(Runnable {
            mBillingUpdatesListener.onSetupFinished()
            queryPurchasesAsync()
        })
    }

    fun setResponseCode(responseCode: Int){
        this.responseCode = responseCode
    }
    fun setConnected(connected: Boolean) {
        this.connected = connected
    }

    /**
     * Starts up BillingClient setup process asynchronously.
     *
     * @param executeOnSuccess Action to perform when the initialization has succeeded.
     */
    fun startConnection(executeOnSuccess: Runnable?) {
        mBillingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                LogHelper.logMessage(logTag, "Setup finished. Response code: $responseCode")

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    setConnected(true)
                    executeOnSuccess?.run()
                }
                // The code is stored after executeOnSuccess runs, so code inside that callback
                // still sees the previous value (NO_RESPONSE on the first setup).
                setResponseCode(responseCode)
            }

            // Clearing the flag makes the next service request trigger a reconnect.
            override fun onBillingServiceDisconnected() {
                setConnected(false)
            }
        })
    }

    /**
     * Handles the purchase
     *
     *
     * Note: Notice that for each purchase, we check if signature is valid on the client.
     * It's recommended to move this check into your backend.
     *
     * @param purchase Purchase to be handled
     */
    fun processPurchase(purchase: Purchase) {
        if (!verifyPurchase(purchase.originalJson, purchase.signature)) {
            return
        }

        purchases.add(purchase)
    }

    /**
     * Set up the launch flow using a SKU details.
     *
     * @param skuDetails SKU details to be used to launch the billing flow
     */
    fun launchPurchaseFlow(skuDetails: SkuDetails?, liveData : MutableLiveData<Boolean?>) {
        executeServiceRequest(Runnable {
            val purchaseParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails!!)
                .build()
            mBillingClient!!.launchBillingFlow(mActivity, purchaseParams)
            // This is set right after the flow is launched and does not reflect the purchase
            // outcome, which arrives later through onPurchasesUpdated.
            liveData.postValue(true)
        })
    }

    /**
     * Handle a result from querying of purchases and report an updated list to the listener
     */
    fun onQueryPurchasesResponse(result: Purchase.PurchasesResult) {
        // A failed query leaves the previously collected purchases unchanged.
        if (mBillingClient == null || result.responseCode != BillingClient.BillingResponseCode.OK) {
            return
        }
        // The list is cleared first so that after a query it holds only the purchases the query
        // returned and that pass verification.
        purchases.clear()
        // This is a synthetic OK result, so the queried list goes through the same
        // verify-and-store path as live updates.
        val billingResult = BillingResult.newBuilder()
            .setResponseCode(BillingClient.BillingResponseCode.OK).setDebugMessage("").build()
        onPurchasesUpdated(billingResult, result.purchasesList)
    }

    /**
     * Queries the in-app purchases and passes the result to [onQueryPurchasesResponse].
     */
    fun queryPurchasesAsync() {
        executeServiceRequest(Runnable {
            // Only in-app purchases are queried here. Subscription SKUs from SkuCatalog are not
            // included.
            val purchasesResult = mBillingClient!!.queryPurchases(BillingClient.SkuType.INAPP)
            onQueryPurchasesResponse(purchasesResult)
        })
    }

    /**
     * Acknowledge the given purchase.
     *
     * @param purchaseToken token of the purchase to acknowledge
     */
    fun consumePurchase(purchaseToken: String) {
        // If we've already scheduled to acknowledge this token - no action is needed

        if (consumingTokens == null) {
            // Tokens are never removed from this set. Each token is requested at most once per
            // manager, even if that request fails or is never sent.
            consumingTokens = HashSet()
        } else if (consumingTokens!!.contains(purchaseToken)) {
            LogHelper.logMessage(
                logTag,
                "Token was already scheduled to be consumed - skipping..."
            )
            return
        }
        consumingTokens!!.add(purchaseToken)

        // Generating acknowledge response listener
        val onConsumeListener = AcknowledgePurchaseResponseListener { billingResult ->
            mBillingUpdatesListener.onBillingResult(billingResult)
        }

        val consumeParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        // Creating a runnable from the request to use it inside our connection retry policy below
        val consumeRequest = Runnable { mBillingClient!!.acknowledgePurchase(consumeParams, onConsumeListener) }

        executeServiceRequest(consumeRequest)
    }

    /**
     * Query for SKUs asynchronously. Result is returned by the given [SkuDetailsResponseListener].
     *
     * @param skuType Type of purchase to check & fetch details for; either "inapp" or "subs".
     * @param skuList Which SKUs to query a response for
     * @param listener Where the response will be sent to
     */
    fun querySkuDetailsAsync(skuType: String?, skuList: List<String>?, listener: SkuDetailsResponseListener) {
        val skuDetailsResponseListener =
            SkuDetailsResponseListener { billingResult, skuDetailsList ->
                listener.onSkuDetailsResponse(billingResult, skuDetailsList)
            }

        val querySkuDetailsRequest = Runnable {
            // Null arguments throw only when the request actually runs, which may be after a
            // reconnect.
            val params = SkuDetailsParams.newBuilder().setSkusList(skuList!!).setType(skuType!!).build()
            mBillingClient!!.querySkuDetailsAsync(params, skuDetailsResponseListener)
        }
        executeServiceRequest(querySkuDetailsRequest)
    }

    /**
     * Check if billing client was set up correctly and is ready for purchase request.
     *
     * @param runnable runnable to be executed if client ready.
     */
    fun executeServiceRequest(runnable: Runnable) {
        // When not connected, the runnable is handed to startConnection and runs only if setup
        // returns OK. Otherwise it never runs.
        if (connected) {
            runnable.run()
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startConnection(runnable)
        }
    }

    companion object {
        /**
         * This is the value of responseCode until the first setup callback arrives.
         */
        val NO_RESPONSE = -1
    }

}
