/*
 * Keeps billing purchases in the user_purchase table of the PuzzleDatabase singleton and answers
 * entitlement questions from it. The table allows one row per SKU, so storing a purchase for a SKU
 * that is already present replaces the earlier row. Readers run raw queries, map whole rows
 * through userPurchaseFromCursor, log any exception and close the cursor. On failure they fall
 * back to an empty list, null, false or 0. Boolean fields are stored as 1 or 0 and read back as
 * true only for 1.
 */
package app.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import app.billing.SkuCatalog
import app.popup.LogHelper
import com.selrivio.puzzle.sudoku.model.UserPurchase

object UserPurchaseDao {
    private const val TABLE_NAME = "user_purchase"
    private const val AUTO_ID_COLUMN = "purchase_auto_id"
    private const val SKU_ID_COLUMN = "purchase_sku_id"
    private const val ORDER_ID_COLUMN = "purchase_order_id"
    private const val USER_ID_COLUMN = "purchase_user_id"
    private const val TOKEN_COLUMN = "purchase_token"
    private const val PURCHASE_TIME_COLUMN = "purchase_time"
    private const val PURCHASE_STATE_COLUMN = "purchase_state"
    private const val IS_ACKNOWLEDGED_COLUMN = "purchase_is_acknowledged"
    private const val IS_AUTO_RENEWING_COLUMN = "purchase_is_auto_renewing"
    private const val PRODUCT_UNIT_COLUMN = "purchase_product_unit"
    /**
     * The column defaults to 1, so a row inserted without it would count as pending for
     * getPendingSyncPurchases. insertPurchase always writes it explicitly.
     */
    private const val UP_SYNC_PENDING_COLUMN = "purchase_up_sync_pending"

    /**
     * Schema for the table. UNIQUE on the SKU column with ON CONFLICT REPLACE deletes any existing
     * row for that SKU when a new one is inserted, and the replacement gets a fresh auto id.
     * Product units default to 0.
     */
    private val CREATE_TABLE_SQL = (
        "CREATE TABLE " + TABLE_NAME + '(' +
            AUTO_ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            SKU_ID_COLUMN + " TEXT, " +
            ORDER_ID_COLUMN + " TEXT, " +
            USER_ID_COLUMN + " TEXT, " +
            TOKEN_COLUMN + " TEXT, " +
            PURCHASE_TIME_COLUMN + " BIGINT, " +
            PURCHASE_STATE_COLUMN + " INTEGER, " +
            IS_ACKNOWLEDGED_COLUMN + " INTEGER, " +
            IS_AUTO_RENEWING_COLUMN + " INTEGER, " +
            PRODUCT_UNIT_COLUMN + " INTEGER DEFAULT 0, " +
            UP_SYNC_PENDING_COLUMN + " INTEGER DEFAULT 1, " +
            "UNIQUE (" + SKU_ID_COLUMN + ") ON CONFLICT REPLACE" +
            ");"
        )

    /**
     * Returns the CREATE TABLE statement. The table exists only once some caller executes it.
     */
    fun getCreateTableSql(): String = CREATE_TABLE_SQL

    /**
     * Maps the cursor's current row. The query must select every column read here, so the SELECT *
     * readers can use it but the single-column queries below cannot.
     */
    private fun userPurchaseFromCursor(cursor: Cursor): UserPurchase {
        val skuId = cursor.getString(cursor.getColumnIndex(SKU_ID_COLUMN))
        val orderId = cursor.getString(cursor.getColumnIndex(ORDER_ID_COLUMN))
        val userId = cursor.getString(cursor.getColumnIndex(USER_ID_COLUMN))
        val token = cursor.getString(cursor.getColumnIndex(TOKEN_COLUMN))
        val purchaseTime = cursor.getLong(cursor.getColumnIndex(PURCHASE_TIME_COLUMN))
        val purchaseState = cursor.getInt(cursor.getColumnIndex(PURCHASE_STATE_COLUMN))
        val isAcknowledged = cursor.getInt(cursor.getColumnIndex(IS_ACKNOWLEDGED_COLUMN)) == 1
        val autoRenewing = cursor.getInt(cursor.getColumnIndex(IS_AUTO_RENEWING_COLUMN)) == 1
        val productUnit = cursor.getLong(cursor.getColumnIndex(PRODUCT_UNIT_COLUMN))
        val syncPending = cursor.getInt(cursor.getColumnIndex(UP_SYNC_PENDING_COLUMN)) == 1
        return UserPurchase(
            skuId = skuId,
            orderId = orderId,
            userId = userId,
            purchaseToken = token,
            purchaseTime = purchaseTime,
            purchaseState = purchaseState,
            isAcknowledged = isAcknowledged,
            autoRenewing = autoRenewing,
            productUnit = productUnit,
            upSyncPending = syncPending
        )
    }

    /**
     * Returns every stored purchase, newest purchase_time first. The list is empty when the table
     * is empty or the read throws.
     */
    fun getAllPurchases(): List<UserPurchase> {
        val db = PuzzleDatabase.getInstance().writableDatabase
        val cursor = db.rawQuery(
            "SELECT * FROM " + TABLE_NAME +
                " ORDER BY " +
                PURCHASE_TIME_COLUMN + " DESC",
            null
        )
        val resultList = arrayListOf<UserPurchase>()
        try {
            if (cursor != null && cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        val userPurchase = userPurchaseFromCursor(cursor)
                        resultList.add(userPurchase)
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            LogHelper.logError(UserPurchaseDao::class.java.simpleName, e)
        } finally {
            cursor?.close()
        }
        return resultList
    }

    /**
     * Same as getAllPurchases, but only rows whose sync-pending flag is 1.
     */
    fun getPendingSyncPurchases(): List<UserPurchase> {
        val db = PuzzleDatabase.getInstance().writableDatabase
        val cursor = db.rawQuery(
            "SELECT * FROM " + TABLE_NAME +
                " WHERE " + UP_SYNC_PENDING_COLUMN + " == 1" +
                " ORDER BY " +
                PURCHASE_TIME_COLUMN + " DESC",
            null
        )
        val resultList = arrayListOf<UserPurchase>()
        try {
            if (cursor != null && cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        val userPurchase = userPurchaseFromCursor(cursor)
                        resultList.add(userPurchase)
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            LogHelper.logError(UserPurchaseDao::class.java.simpleName, e)
        } finally {
            cursor?.close()
        }
        return resultList
    }

    /**
     * Returns the first row with this order id, or null when none matches or the read throws.
     * Several rows can share an order id, since only the SKU is unique.
     */
    fun getPurchaseByOrderId(orderId: String): UserPurchase? {
        var userPurchase: UserPurchase? = null

        val db = PuzzleDatabase.getInstance().writableDatabase
        val cursor = db.rawQuery(
            "SELECT * FROM " + TABLE_NAME +
                " WHERE " + ORDER_ID_COLUMN + " = ?",
            arrayOf(orderId)
        )
        try {
            if (cursor != null && cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    userPurchase = userPurchaseFromCursor(cursor)
                }
            }
        } catch (e: Exception) {
            LogHelper.logError(UserPurchaseDao::class.java.simpleName, e)
        } finally {
            cursor?.close()
        }
        return userPurchase
    }

    /**
     * Writes one purchase. With a null database it opens the writable database and begins, commits
     * and ends its own transaction. With a non-null database the caller owns the transaction and
     * must commit it. Returns false, after logging, when any step throws.
     */
    fun insertPurchase(database: SQLiteDatabase?, purchase: UserPurchase): Boolean {
        val startedTransaction = (database == null)
        val db = database ?: PuzzleDatabase.getInstance().writableDatabase.also {
            it.beginTransaction()
        }

        return try {
            val contentValues = ContentValues()
            contentValues.put(SKU_ID_COLUMN, purchase.skuId)
            contentValues.put(ORDER_ID_COLUMN, purchase.orderId)
            contentValues.put(USER_ID_COLUMN, purchase.userId)
            contentValues.put(TOKEN_COLUMN, purchase.purchaseToken)
            contentValues.put(PURCHASE_TIME_COLUMN, purchase.purchaseTime)
            contentValues.put(IS_AUTO_RENEWING_COLUMN, if (purchase.autoRenewing) 1 else 0)
            contentValues.put(PURCHASE_STATE_COLUMN, purchase.purchaseState)
            contentValues.put(IS_ACKNOWLEDGED_COLUMN, if (purchase.isAcknowledged) 1 else 0)
            contentValues.put(PRODUCT_UNIT_COLUMN, purchase.productUnit)
            contentValues.put(UP_SYNC_PENDING_COLUMN, if (purchase.upSyncPending) 1 else 0)
            // Replacing on conflict matches the table's UNIQUE SKU rule, so a second purchase of
            // the same SKU overwrites the first row instead of failing.
            db.insertWithOnConflict(
                TABLE_NAME, null, contentValues,
                SQLiteDatabase.CONFLICT_REPLACE
            )
            // Only a transaction begun here is marked successful. The finally block then ends it,
            // which commits only if this line ran.
            if (startedTransaction) db.setTransactionSuccessful()

            true
        } catch (e: Exception) {
            LogHelper.logError(UserPurchaseDao::class.java.simpleName, e)
            false
        } finally {
            if (startedTransaction) db.endTransaction()
        }
    }

    /**
     * True only when the SKU has a row with state 1 that is also acknowledged. Any other state, an
     * unacknowledged row or a read that throws gives false.
     */
    fun isSkuPurchased(skuId: String): Boolean {
        var isPurchased = false
        val db = PuzzleDatabase.getInstance()!!.writableDatabase!!
        val cursor = db.rawQuery(
            "select $AUTO_ID_COLUMN from $TABLE_NAME where $SKU_ID_COLUMN = ? and $PURCHASE_STATE_COLUMN = 1 and $IS_ACKNOWLEDGED_COLUMN = 1",
            arrayOf(skuId)
        )
        try {
            if (cursor != null && cursor.count > 0) {
                isPurchased = true
            }
        } catch (e: Exception) {
            LogHelper.logError(UserPurchaseDao::class.java.simpleName, e)
        } finally {
            cursor?.close()
        }
        return isPurchased
    }

    /**
     * Looser than isSkuPurchased: the literal SKU remove_ads counts with state 1 or 2 and no
     * acknowledgement check. Only this one SKU is checked, not the list in
     * SkuCatalog.removeAdsSkus.
     */
    fun hasRemoveAdsPurchase(): Boolean {
        var isPurchased = false
        val db = PuzzleDatabase.getInstance()!!.writableDatabase!!
        val cursor = db.rawQuery(
            "SELECT " + AUTO_ID_COLUMN +
                " FROM " + TABLE_NAME +
                " WHERE " + SKU_ID_COLUMN + " = 'remove_ads'" +
                " AND " + PURCHASE_STATE_COLUMN + " in (1,2)",
            null
        )
        try {
            if (cursor != null && cursor.count > 0) {
                isPurchased = true
            }
        } catch (e: Exception) {
            LogHelper.logError(UserPurchaseDao::class.java.simpleName, e)
        } finally {
            cursor?.close()
        }
        return isPurchased
    }

    /**
     * Sums product units over the SKUs from SkuCatalog.removeAdsSkus with state 1 or 2 and a
     * positive unit count. For example, rows with 5 and 10 units give 15. Returns 0 when nothing
     * matches or on error.
     */
    fun getTotalProductUnits(): Int {
        val db = PuzzleDatabase.getInstance()!!.writableDatabase!!
        // TextUtils.join with a quote-comma-quote separator, inside the outer quotes, wraps each
        // SKU in single quotes. For example, SKUs a and b give IN ('a','b').
        val cursor = db.rawQuery(
            "select * from " + TABLE_NAME +
                " where " + SKU_ID_COLUMN + " IN ('" + TextUtils.join(
                "','", SkuCatalog.removeAdsSkus
            ) + "')" +
                " AND " + PRODUCT_UNIT_COLUMN + " > 0" +
                " AND " + PURCHASE_STATE_COLUMN + " in (1,2)",
            null
        )
        var totalKilometers = 0
        try {
            if (cursor != null && cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        // Each matching row adds its unit count, and the query has already dropped
                        // rows with 0 or fewer units.
                        val distance = cursor.getInt(cursor.getColumnIndex(PRODUCT_UNIT_COLUMN))
                        totalKilometers += distance
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            LogHelper.logError(UserPurchaseDao::class.java.simpleName, e)
        } finally {
            cursor?.close()
        }
        return totalKilometers
    }
}
