/*
 * Keeps per-user state in preferences and moves purchase and puzzle data between local DAOs and
 * Firebase. Hint points sit under one preference key; daily rewards add to them, and the total
 * adds units from stored purchases. Purchases come down from Firestore once, guarded by a done
 * flag, and only then can pending local purchases go up, no more often than a configured interval
 * allows. Bundled puzzle assets are decrypted and imported set by set, with each set flagged when
 * it succeeds. On crypto or argument errors, every set is flagged and a Realtime Database fetch
 * runs instead, and its listener stores the puzzles.
 */
package app.storage

import android.content.Context

import app.dao.PreferencesDao
import app.dao.PuzzleDao
import app.dao.UserPurchaseDao
import app.popup.CipherHelper
import app.popup.DateUtils
import app.popup.LogHelper
import app.sound.FeedbackType
import app.sound.Toggle

import com.selrivio.puzzle.sudoku.SelriVioApplication
import com.selrivio.puzzle.sudoku.model.CachedPuzzleHolder
import com.selrivio.puzzle.sudoku.model.DifficultyLevel
import com.selrivio.puzzle.sudoku.model.Puzzle
import com.selrivio.puzzle.sudoku.model.SyncCallback
import com.selrivio.puzzle.sudoku.model.UserPurchase
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot

import app.config.ConfigLoader

import com.google.gson.Gson

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import java.io.BufferedReader
import java.io.InputStreamReader
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Calendar

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Helper for managing user hint points, time-based rewards, settings,
 * default puzzle loading, and Firebase-based user purchase persistence.
 */
object UserHelper {

    /**
     * Fetches the user's current hint points.
     *
     * @param context Android context
     * @return the hint points
     */
    fun getHintPoints(context: Context?): Int {
        // Returns 0 when nothing is stored yet; a null context throws NullPointerException at the
        // `!!`.
        return PreferencesDao.getInt(context!!, "PREF_HINT_POINTS", 0)
    }

    /**
     * Fetches the user's reward points.
     * @param context Android context
     * @return the reward points
     */
    fun getRewardPoints(context: Context?): Int {
        return PreferencesDao.getInt(context!!, "PREF_REWARD_POINTS", 0)
    }

    /** Adds the given number of hint points to the current total. */
    fun addHintPoints(context: Context?, points: Int) {
        // Read-modify-write with no bounds: a negative value subtracts, and nothing clamps the
        // result.
        val total = getHintPoints(context) + points
        PreferencesDao.putInt(context!!, "PREF_HINT_POINTS", total)
    }

    /**
     * Only reads and stores nothing: 5 local points plus 20 purchased units returns 25.
     */
    fun getTotalHintPoints(context: Context?): Int {
        val localTotal = PreferencesDao.getInt(context!!, "PREF_HINT_POINTS", 0)
        val purchaseUnits = UserPurchaseDao.getTotalProductUnits()
        return localTotal + purchaseUnits
    }

    /**
     * Grants periodic hint-point rewards if at least a day has passed
     * since the last grant and the hint points are below the cap.
     */
    fun addTimeBasedRewards(context: Context?) {
        // Wrapped in a Calendar so DateUtils.daysBetween can compare the last grant with the
        // current time.
        val lastAddMillis = PreferencesDao.getLong(context!!, "PREF_REWARD_POINTS_ADD_TIME")
        val lastAddCal = Calendar.getInstance().apply { timeInMillis = lastAddMillis }
        val now = Calendar.getInstance()

        // The cap is checked before adding, so the total can pass it by up to the reward amount:
        // cap 10, points 9, amount 3 gives 12.
        if (DateUtils.daysBetween(lastAddCal, now) > 0) {
            if (getHintPoints(context) < ConfigLoader.getRewardCap()) {
                addHintPoints(context, ConfigLoader.getRewardAmount().toInt())
            }
            // The grant time moves forward even when the cap blocked the grant, so the next chance
            // comes a day later.
            PreferencesDao.putLong(context, "PREF_REWARD_POINTS_ADD_TIME", now.timeInMillis)
        }
    }

    /**
     * Downsyncs the locally known purchases from Firestore into the local DB, once.
     *
     * @param context  Android context
     * @param callback success/failure handlers
     */
    fun downsyncPurchases(context: Context, callback: SyncCallback?) {
        // Once the flag is set, later calls return at once and the callback is never called.
        val flag = PreferencesDao.getBoolean(context, "PREF_ONE_TIME_USER_PURCHASE_DOWNSYNC_DONE")
        if (flag) return

        val ref = FirebaseFirestore.getInstance().collection("user_purchase/")
        val purchaseMap = HashMap<String, UserPurchase>()
        // Builds the order-id list for the query and a map that finds the local record for each
        // returned document.
        val keys = ArrayList<String>().apply {
            UserPurchaseDao.getAllPurchases().forEach {
                add(it.orderId)
                purchaseMap[it.orderId] = it
            }
        }

        // With no local purchases there is nothing to query, so the flag is set and success is
        // reported straight away.
        if (keys.isEmpty()) {
            PreferencesDao.putBoolean(context, "PREF_ONE_TIME_USER_PURCHASE_DOWNSYNC_DONE", true)
            callback?.success()
            return
        }

        // Runs asynchronously. Cancel and failure both end in callback.failure and leave the done
        // flag unset, so a later call queries again.
        ref.whereIn("orderId", keys)
            .get()
            .addOnSuccessListener { snap -> applyDownsyncedPurchases(purchaseMap, context, callback, snap) }
            .addOnCanceledListener { notifyFailure(callback) }
            .addOnFailureListener { err -> notifyFailureWithError(callback, err) }
    }

    /**
     * Processes the QuerySnapshot after downsync:
     * updates the matching local purchases, then marks done.
     */
    private fun applyDownsyncedPurchases(
        purchaseMap: HashMap<String, UserPurchase>,
        context: Context,
        callback: SyncCallback?,
        snap: QuerySnapshot
    ) {
        if (!snap.documents.isEmpty()) {
            for (docSnap in snap.documents) {
                // Documents that are missing or fail to map are skipped.
                val newPur = if (docSnap != null && docSnap.exists()) docSnap.toObject(UserPurchase::class.java) else null
                newPur ?: continue

                // The `!!` relies on each returned orderId being one of the queried keys.
                val local = purchaseMap[newPur.orderId]!!
                // Local 5 and remote 3 stores 3. Local 2 and remote 4 keeps 2 and marks the record
                // for upsync, so the local value is pushed later.
                if (local.productUnit >= newPur.productUnit) {
                    local.productUnit = newPur.productUnit
                } else {
                    local.upSyncPending = true
                }
                // Saves the merged record back to the local DB.
                UserPurchaseDao.insertPurchase(null, local)
            }
        }
        // Set only after every document is handled, so the merge is not repeated.
        PreferencesDao.putBoolean(context, "PREF_ONE_TIME_USER_PURCHASE_DOWNSYNC_DONE", true)
        callback?.success()
    }

    private fun notifyFailure(callback: SyncCallback?) {
        callback?.failure()
    }

    private fun notifyFailureWithError(callback: SyncCallback?, e: Exception) {
        callback?.failure()
    }

    /**
     * Upsyncs any pending local purchases to Firestore.
     *
     * @param callback success/failure handlers
     */
    fun upsyncPurchases(callback: SyncCallback?) {
        // Uses the application instance because this method takes no context.
        val context = SelriVioApplication.instance
        // ensure initial downsync was done
        if (!PreferencesDao.getBoolean(context, "PREF_ONE_TIME_USER_PURCHASE_DOWNSYNC_DONE")) return

        // time-based throttle
        val now = Calendar.getInstance().timeInMillis
        val lastUp = PreferencesDao.getLong(context, "PREF_LAST_USER_PURCHASE_UP_SYNC_TIME")
        val minInterval = ConfigLoader.getLongValue("user_purchase_upsync_time")
        // Throttle: with an interval of 3600000, a last sync at now - 1000000 is newer than now -
        // 3600000, so it returns.
        if (lastUp > now - minInterval) return

        val ref = FirebaseFirestore.getInstance().collection("user_purchase/")
        val pendingList = UserPurchaseDao.getPendingSyncPurchases()
        if (pendingList.isNotEmpty()) {
            for (pur in pendingList) {
                // The flag is cleared before the write so the Firestore copy and the local copy
                // both store false. The set call is not awaited.
                pur.upSyncPending = false
                ref.document(pur.orderId).set(pur)
                UserPurchaseDao.insertPurchase(null, pur)
            }
            // Success is reported only when something was pending; with nothing pending the
            // callback is not called.
            callback?.success()
        }

        // The throttle time is updated whether or not anything was sent.
        PreferencesDao.putLong(context, "PREF_LAST_USER_PURCHASE_UP_SYNC_TIME", Calendar.getInstance().timeInMillis)
    }

    /**
     * Imports default puzzles bundled as assets, retrying on general errors.
     *
     * @param context Android context
     * @param depth   retry depth
     */
    fun loadDefaultPuzzles(context: Context, depth: Int = 0) {
        // Each set skips itself once its flag is set, so a retry only loads the sets that are not
        // done yet.
        try {
            loadPuzzleSet(context, "PREF_IS_DEFAULT_PUZZLES_SET_ONE_DONE", "puzzles_set_1.txt")
            loadPuzzleSet(context, "PREF_IS_DEFAULT_PUZZLES_SET_TWO_DONE", "puzzles_set_2.txt")
            loadPuzzleSet(context, "PREF_IS_DEFAULT_PUZZLES_SET_THREE_DONE", "puzzles_set_3.txt")
            loadPuzzleSet(context, "PREF_IS_DEFAULT_PUZZLES_SET_FOUR_DONE", "puzzles_set_4.txt")
            loadPuzzleSet(context, "PREF_IS_DEFAULT_PUZZLES_SET_FIVE_DONE", "puzzles_set_5.txt")
            loadPuzzleSet(context, "PREF_IS_DEFAULT_PUZZLES_SET_SIX_DONE", "puzzles_set_6.txt")
            loadPuzzleSet(context, "PREF_IS_DEFAULT_PUZZLES_SET_SEVEN_DONE", "puzzles_set_7.txt")
            loadPuzzleSet(context, "PREF_IS_DEFAULT_PUZZLES_SET_EIGHT_DONE", "puzzles_set_8.txt")
        } catch (eBlockSize: IllegalBlockSizeException) {
            LogHelper.logError(UserHelper::class.java.simpleName, eBlockSize)
            setDefaultPuzzlesDone(context)
        } catch (eArg: IllegalArgumentException) {
            LogHelper.logError(UserHelper::class.java.simpleName, eArg)
            setDefaultPuzzlesDone(context)
        } catch (ePad: BadPaddingException) {
            LogHelper.logError(UserHelper::class.java.simpleName, ePad)
            setDefaultPuzzlesDone(context)
        } catch (eKey: InvalidKeyException) {
            LogHelper.logError(UserHelper::class.java.simpleName, eKey)
            setDefaultPuzzlesDone(context)
        } catch (eAlgo: NoSuchAlgorithmException) {
            LogHelper.logError(UserHelper::class.java.simpleName, eAlgo)
            setDefaultPuzzlesDone(context)
        } catch (ePadding: NoSuchPaddingException) {
            LogHelper.logError(UserHelper::class.java.simpleName, ePadding)
            setDefaultPuzzlesDone(context)
        } catch (eMem: OutOfMemoryError) {
            // OutOfMemoryError and other exceptions recurse while depth is at most 2, giving
            // attempts at depths 0 to 3. After that the error is only logged and the unfinished
            // flags stay unset.
            LogHelper.logError(UserHelper::class.java.simpleName, Exception(eMem.message))
            if (depth <= 2) loadDefaultPuzzles(context, depth + 1)
        } catch (e: Exception) {
            LogHelper.logError(UserHelper::class.java.simpleName, e)
            if (depth <= 2) loadDefaultPuzzles(context, depth + 1)
        }
    }

    /** Helper to load one set of encrypted asset files into the DB. */
    private fun loadPuzzleSet(context: Context, prefKey: String, assetFile: String) {
        // A set that is already flagged is not read again.
        if (PreferencesDao.getBoolean(context, prefKey)) return
        val reader = BufferedReader(
            InputStreamReader(context.assets.open(assetFile), Charsets.UTF_8)
        )

        try {
            // The asset is one JSON string. It is decrypted into JSON for a CachedPuzzleHolder,
            // which builds the puzzles.
            val encrypted = Gson().fromJson(reader, String::class.java)
            val json = CipherHelper.decrypt(encrypted)
            val holder = Gson().fromJson(json, CachedPuzzleHolder::class.java)
            val puzzles = holder.buildPuzzles()
            PuzzleDao.insertPuzzles(puzzles)
            // The flag is set only after the insert, so an exception above leaves the set to be
            // loaded again.
            PreferencesDao.putBoolean(context, prefKey, true)
        } finally {
            // Close errors are logged and not rethrown, so they do not hide an exception from the
            // try block.
            try {
                reader.close()
            } catch (e: Exception) {
                LogHelper.logError(UserHelper::class.java.simpleName, e)
            }
        }
    }

    private fun setDefaultPuzzlesDone(context: Context) {
        PreferencesDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_ONE_DONE", true)
        PreferencesDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_TWO_DONE", true)
        PreferencesDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_THREE_DONE", true)
        PreferencesDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_FOUR_DONE", true)
        PreferencesDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_FIVE_DONE", true)
        PreferencesDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_SIX_DONE", true)
        PreferencesDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_SEVEN_DONE", true)
        PreferencesDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_EIGHT_DONE", true)
        // With every set flagged, the puzzles are requested from the Realtime Database instead.
        loadPuzzlesFromDatabase(true)
    }

    fun setSetting(context: Context, settingType: FeedbackType, settingStatus: Toggle) {
        // The enum name is the key and the toggle name is the value, which is the form getSetting
        // reads back.
        PreferencesDao.putString(context, settingType.name, settingStatus.name)
    }

    /**
     * Retrieves the current status for a given feedback setting.
     * Defaults to ON when no preference exists.
     *
     * @param context     Android context
     * @param settingType one of [FeedbackType]
     * @return the stored [Toggle], or [Toggle.ON]
     */
    fun getSetting(context: Context, settingType: FeedbackType): Toggle {
        val stored = PreferencesDao.getString(context, settingType.name)
        // Toggle.valueOf throws IllegalArgumentException when the stored string is not a Toggle
        // name.
        return if (stored.isNullOrEmpty()) Toggle.ON else Toggle.valueOf(stored)
    }

    /**
     * Loads puzzles from the Realtime Database.
     *
     * @param forceReload  unused flag
     * @param callback     told when the fetched puzzles are stored, or of a cancelled fetch
     * @param lastModified unused timestamp
     */
    fun loadPuzzlesFromDatabase(
        forceReload: Boolean = false,
        callback: SyncCallback? = null,
        lastModified: Long = PuzzleDao.getLastModificationTime()
    ) {
        try {
            // If setting up the query throws, the error is logged and the callback is never
            // called.
            val db = FirebaseDatabase.getInstance()
            val ref = db.getReference("puzzles_ref")
            // Asks for puzzles ordered by lastModificationTime from 0 up, read once with a
            // single-value listener.
            ref.orderByChild("lastModificationTime").startAt(0.0)
                .addListenerForSingleValueEvent(PuzzleFetchListener(callback))
        } catch (e: Exception) {
            LogHelper.logError(UserHelper::class.java.simpleName, e)
        }

    }

    /** Collects the fetched puzzles that have data and a solution and groups them by difficulty. */
    class PuzzleFetchListener(private val callback: SyncCallback?) : ValueEventListener {

        override fun onDataChange(snapshot: DataSnapshot) {
            // A node that fails to deserialize is logged and skipped, so one bad entry does not
            // stop the rest.
            val allPuzzles = mutableListOf<Puzzle>().also { list ->
                for (node in snapshot.children) {
                    try {
                        val puzzle = node.getValue(Puzzle::class.java)
                        if (puzzle != null)
                            if (!puzzle.data.isNullOrEmpty())
                                if (!puzzle.solution.isNullOrEmpty())
                                    list.add(puzzle)
                    } catch (e: DatabaseException) {
                        LogHelper.logError(UserHelper::class.java.simpleName, e)
                    }
                }
            }

            val easyList = mutableListOf<Puzzle>()
            val mediumList = mutableListOf<Puzzle>()
            val hardList = mutableListOf<Puzzle>()
            val expertList = mutableListOf<Puzzle>()

            for (p in allPuzzles) {
                // A puzzle whose level id matches none of the four levels is dropped.
                when (p.difficultyLevelId) {
                    DifficultyLevel.EXPERT.id() -> expertList.add(p)
                    DifficultyLevel.HARD.id() -> hardList.add(p)
                    DifficultyLevel.MEDIUM.id() -> mediumList.add(p)
                    DifficultyLevel.EASY.id() -> easyList.add(p)
                }
            }

            // Stored in one call in easy, medium, hard, expert order. Success is reported even
            // when the list is empty.
            PuzzleDao.insertPuzzles(easyList + mediumList + hardList + expertList)
            callback?.success()
        }

        override fun onCancelled(error: DatabaseError) {
            // A cancelled read reports failure and stores nothing.
            callback?.failure()
        }
    }


}
