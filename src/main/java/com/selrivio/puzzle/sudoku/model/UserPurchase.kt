/*
 * Holds one purchase record with empty or zero defaults, built either empty or with every field
 * given at once.
 */
package com.selrivio.puzzle.sudoku.model

import com.google.firebase.firestore.Exclude

class UserPurchase {
    var skuId: String = ""
    var orderId: String = ""
    var purchaseToken: String = ""
    var userId: String? = null
    var purchaseTime: Long = 0
    var purchaseState: Int = 0
    var isAcknowledged: Boolean = false
    var autoRenewing: Boolean = false
    var productUnit: Long = 0

    /**
     * Firestore's Exclude leaves this flag out when objects are mapped to and from documents, so
     * Firestore never stores or restores it.
     */
    @Exclude
    var upSyncPending: Boolean = false

    /**
     * Firestore needs this no-argument constructor to build objects from documents.
     */
    constructor()

    constructor(
        skuId: String,
        orderId: String,
        userId: String?,
        purchaseToken: String,
        purchaseTime: Long,
        purchaseState: Int,
        isAcknowledged: Boolean,
        autoRenewing: Boolean,
        productUnit: Long,
        upSyncPending: Boolean
    ) {
        this.skuId = skuId
        this.orderId = orderId
        this.userId = userId
        this.purchaseToken = purchaseToken
        this.purchaseTime = purchaseTime
        this.purchaseState = purchaseState
        this.isAcknowledged = isAcknowledged
        this.autoRenewing = autoRenewing
        this.productUnit = productUnit
        this.upSyncPending = upSyncPending
    }
}
