/*
 * Builds and animates popups (more games, app update, rate and feedback) inside a ViewGroup that
 * the caller supplies. It also gates them and the Play in-app update flow on timestamps, counters
 * and flags kept in PreferencesDao and on values from ConfigLoader. showMoreGamesPopup,
 * showAppUpdatePopup and showRatePopup each clear the host container, make it visible and inflate
 * a layout into it. They then wire click handlers through ViewClickHelper that log to Analytics,
 * and run an entry animation, while dismissPopup finds a known popup root in the container and
 * shrinks or clears it. checkInAppUpdate runs its checks synchronously, then asks AppUpdateManager
 * for update info and continues in handleUpdateResult when that task succeeds. Feedback typed into
 * the rate popup is written to a Firebase Realtime Database node on a background executor.
 */
package app.popup

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics.Analytics
import app.config.ConfigLoader
import app.dao.PreferencesDao
import app.dao.UserPurchaseDao
import com.selrivio.puzzle.sudoku.R.id as ViewIds
import com.selrivio.puzzle.sudoku.R
import com.selrivio.puzzle.sudoku.Theme
import com.selrivio.puzzle.sudoku.model.AppUpdateSection
import com.selrivio.puzzle.sudoku.model.Callback
import com.selrivio.puzzle.sudoku.model.FeedbackData
import com.selrivio.puzzle.sudoku.model.MoreGameHolder
import com.google.firebase.database.FirebaseDatabase
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Apart from rateShown, all state this object relies on lives in PreferencesDao keys, so the order
 * of reads and writes across calls decides what shows next.
 */
object PopupHelper {
    private var rateShown: Boolean = false
    private fun canShowPopup(context: Context): Boolean {
        return false
    }

    /**
     * Returns true only when a game popup was added to rootView. False means nothing was shown: a
     * throttle blocked it, the config map or order was missing or empty, or no game from the
     * resume index to the end of order qualified. Both the CTA and close handlers call callback
     * with 0, leaving the caller to take the popup down.
     */
    fun showMoreGamesPopup(
        context: Context,
        rootView: ViewGroup,
        callback: Callback
    ): Boolean {
        // Only show if enough time passed since first open and since the last popup, and an eligible game exists
        val now = Calendar.getInstance()
        val nowMillis = now.timeInMillis
        val firstOpen = PreferencesDao.getLong(context, "PREF_FIRST_APP_OPEN_TIME")
        val lastShown = PreferencesDao.getLong(context, "MORE_GAMES_POPUP_SHOWN_TIME")
        // Both windows are strict. With firstOpen at 1,000,000 the popup is possible only once
        // nowMillis exceeds 1,288,000, and lastShown + 360000 must likewise be passed, so a call
        // at exactly a boundary still returns false.
        val firstOpenDelayInMillis = 288000L
        val popupIntervalInMillis = 360000L
        if (nowMillis <= firstOpen + firstOpenDelayInMillis) return false
        if (nowMillis <= lastShown + popupIntervalInMillis) return false

        // A null from either ConfigLoader call ends the method before any view or preference is
        // touched.
        val map: Map<Int, MoreGameHolder> = ConfigLoader.moreGamesMap() ?: return false
        if (map.isEmpty()) return false
        val order: List<Int> = ConfigLoader.moreGamesOrder() ?: return false
        if (order.isEmpty()) return false

        // Start from the index after the last shown item and go on to the end of the list
        val lastIndex = PreferencesDao.getInt(context, "MORE_GAMES_LAST_INDEX", -1)
        // Resumes one past the last recorded index and wraps with modulo. With 5 entries, a stored
        // -1 (the default) starts at 0, a stored 1 starts at 2, and a stored 4 starts back at 0.
        val startIndex = (lastIndex + 1) % order.size
        // The loop itself does not wrap: starting at 3 of 5, only indices 3 and 4 are tried this
        // call. Skipped entries still record their index, so the next call begins after the last
        // one skipped.
        for (idx in startIndex until order.size) {
            val id = order[idx]
            // Ids in order that have no entry in map are passed over without updating
            // MORE_GAMES_LAST_INDEX.
            val holder = map[id]
            // Show the first game whose icon is available and that isn't installed yet
            if (holder != null && NetworkChecker.isImageAvailable(holder.url)
                && !DeviceUtils.isAppInstalled(context, holder.packageName!!)
            ) {
                rootView.removeAllViews()
                rootView.visibility = View.VISIBLE
                // The index and timestamp are saved before the view is built, so the interval
                // throttle counts from this call even if an exception is thrown while building it.
                PreferencesDao.putInt(context, "MORE_GAMES_LAST_INDEX", idx)
                PreferencesDao.putLong(
                    context,
                    "MORE_GAMES_POPUP_SHOWN_TIME",
                    Calendar.getInstance().getTimeInMillis()
                )
                // Inflated with attachToRoot false and added with addView only after all listeners
                // are set.
                val popupView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                    .inflate(R.layout.more_games_view, rootView, false)
                // The theme is fixed to THEME_1 here. Its icon drawable becomes the container
                // background and its backgroundColor the text colour of the title and description.
                val theme: Theme = Theme.THEME_1
                popupView.findViewById<ConstraintLayout>(ViewIds.clMoreGamesContainer)
                    .setBackground(context.resources.getDrawable(theme.icon))
                popupView.findViewById<View>(ViewIds.vMoreGamesBackground)
                    .setBackground(context.resources.getDrawable(theme.popupBackground))

                popupView.findViewById<TextView>(ViewIds.tvMoreGamesCTA)
                    .setBackground(context.resources.getDrawable(R.drawable.tab_bg))
                popupView.findViewById<TextView>(ViewIds.tvMoreGamesTitle).setTextColor(
                    context.resources.getColor(
                        theme.backgroundColor
                    )
                )
                popupView.findViewById<TextView>(ViewIds.tvMoreGamesDesc).setTextColor(
                    context.resources.getColor(
                        theme.backgroundColor
                    )
                )

                popupView.findViewById<ImageView>(ViewIds.ivMoreGamesIcon)
                    .setImageBitmap(BitmapHelper.loadBitmap(holder.url, false))
                // The V2 title and description take priority, and the plain fields are used when
                // the V2 text is null or empty.
                if (holder.titleV2.isNullOrEmpty()) {
                    popupView.findViewById<TextView>(ViewIds.tvMoreGamesTitle).setText(holder.title)
                } else {
                    popupView.findViewById<TextView>(ViewIds.tvMoreGamesTitle).setText(holder.titleV2)
                }
                if (holder.descV2.isNullOrEmpty()) {
                    popupView.findViewById<TextView>(ViewIds.tvMoreGamesDesc).setText(holder.desc)
                } else {
                    popupView.findViewById<TextView>(ViewIds.tvMoreGamesDesc).setText(holder.descV2)
                }

                popupView.findViewById<TextView>(ViewIds.tvMoreGamesCTA).text = holder.cta

                // The click goes through ViewClickHelper, which runs the Callback below. The
                // analytics label uses the last dot-separated segment of packageName, so a.b.game
                // gives MGCTAClick_game.
                popupView.findViewById<TextView>(ViewIds.tvMoreGamesCTA).setOnClickListener {
                    ViewClickHelper.onViewClicked(popupView.findViewById<TextView>(
                        ViewIds.tvMoreGamesCTA
                    ), context, object : Callback {
                        override fun call(vararg params: Any?) {
                            Analytics.logEvent(
                                "MoreGamePopUp",
                                "MoreGameCTAClicked",
                                "MGCTAClick_" + holder.packageName!!.split(".").last()
                            )
                            // callback runs before the store is opened.
                            callback.call(0)
                            DeviceUtils.openPlayStore(context, holder.packageName)
                        }
                    })
                }

                popupView.findViewById<ImageView>(ViewIds.ivMoreGamesClose).setOnClickListener {
                    ViewClickHelper.onViewClicked(popupView.findViewById<ImageView>(
                        ViewIds.ivMoreGamesClose
                    ), context, object : Callback {
                        override fun call(vararg params: Any?) {
                            Analytics.logEvent(
                                "MoreGamePopUp",
                                "MoreGameCloseClicked",
                                "MGCloseClick_" + holder.packageName!!.split(".").last()
                            )
                            callback.call(0)
                        }
                    })
                }
                rootView.addView(popupView)
                // Looked up after addView. This root card is what scaleInPopup grows from 0.3 to
                // full size and what dismissPopup later finds by the same id.
                val popupCard = rootView.findViewById<ConstraintLayout>(ViewIds.clMoreGamesRoot)
                scaleInPopup(popupCard)
                Analytics.logEvent(
                    "MoreGamePopUp",
                    "MoreGamePopupShown",
                    "MGPopupShow_" + holder.packageName!!.split(".").last()
                )

                return true
            }
            // Check if already installed
            if (holder != null && DeviceUtils.isAppInstalled(context, holder.packageName!!)) {
                PreferencesDao.putInt(
                    context,
                    "MORE_GAMES_LAST_INDEX",
                    idx
                )
                Analytics.logEvent(
                    "MoreGamePopUp",
                    "MoreGameAppExists",
                    "MGAppInstalled_" + holder.packageName!!.split(".").last()
                )
                continue
            }
            // Check if the icon is missing
            if (holder != null && !NetworkChecker.isImageAvailable(holder.url)) {
                PreferencesDao.putInt(
                    context,
                    "MORE_GAMES_LAST_INDEX",
                    idx
                )
                Analytics.logEvent(
                    "MoreGamePopUp",
                    "MoreGameIconNotFound",
                    "MGAppIconMissing_" + holder.packageName!!.split(".").last()
                )
            }
        }
        // Reached when the end of order passes with nothing shown. The saved index may now point
        // at the last skipped entry, which lets the next call wrap to 0.
        return false
    }

    // ============ App Update Popup ============
    fun showAppUpdatePopup(
        section: AppUpdateSection,
        context: Context,
        rootView: ViewGroup
    ): Boolean {
        // The popup is allowed when the sectionMap value for this section, or for
        // AppUpdateSection.APP, is above 4. For example, section 3 with APP 5 allows it, while
        // section 4 with no APP entry does not. No timestamp is read or written here, so how often
        // it appears depends on the caller.
        val sectionMap: Map<Int, Int> = ConfigLoader.sectionMap() ?: return false
        val allowed: Boolean = (sectionMap.containsKey(section.id()) &&
                sectionMap.getValue(section.id()) > 4) ||
                (sectionMap.containsKey(AppUpdateSection.APP.id())
                        && sectionMap.getValue(AppUpdateSection.APP.id()) > 4)
        if (!allowed) return false

        // Clears and shows the container before inflating, as showMoreGamesPopup does.
        rootView.removeAllViews()
        rootView.visibility = View.VISIBLE

        // Inflate popup
        val popupView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.app_update_popup, rootView, false)
        val theme: Theme = Theme.THEME_1
        popupView.findViewById<ConstraintLayout>(ViewIds.clAppUpdateContainer)
            .setBackground(context.resources.getDrawable(theme.icon))
        popupView.findViewById<View>(ViewIds.vAppUpdateBackground)
            .setBackground(context.resources.getDrawable(theme.popupBackground))

        // Style CTA with tab background
        popupView.findViewById<TextView>(ViewIds.tvAppUpdateCTA)
            .setBackground(context.resources.getDrawable(R.drawable.tab_bg))

        popupView.findViewById<TextView>(ViewIds.tvAppUpdateTitle).setTextColor(
            context.resources.getColor(theme.backgroundColor)
        )

        popupView.findViewById<TextView>(ViewIds.tvAppUpdateDesc).setTextColor(
            context.resources.getColor(theme.backgroundColor)
        )

        // The CTA logs, dismisses the popup with animation, then opens the store listing for this
        // app's own package name.
        popupView.findViewById<TextView>(ViewIds.tvAppUpdateCTA).setOnClickListener {
            ViewClickHelper.onViewClicked(popupView.findViewById<TextView>(
                ViewIds.tvAppUpdateCTA
            ), context, object : Callback {
                override fun call(vararg params: Any?) {
                    Analytics.logEvent(
                        "PopupAppUpdateCTAClick",
                        "PopupAppUpdateCTAClick",
                        "PopupAppUpdateCTAClick"
                    )
                    // Passing true makes dismissPopup find clAppUpdateRoot and run the shrink
                    // animation.
                    dismissPopup(rootView, true)
                    DeviceUtils.openPlayStore(context, context.packageName)
                }
            })
        }

        popupView.findViewById<ImageView>(ViewIds.ivAppUpdateClose).setOnClickListener {
            ViewClickHelper.onViewClicked(popupView.findViewById<ImageView>(
                ViewIds.ivAppUpdateClose
            ), context, object : Callback {
                override fun call(vararg params: Any?) {
                    Analytics.logEvent(
                        "PopupAppUpdateDismissClick",
                        "PopupAppUpdateDismissClick",
                        "PopupAppUpdateDismissClick"
                    )
                    dismissPopup(rootView, true)
                }
            })
        }

        rootView.addView(popupView)
        // Looked up on popupView rather than rootView; once the view is added, both reach the same
        // card.
        val popupCard = popupView.findViewById<ConstraintLayout>(ViewIds.clAppUpdateRoot)
        scaleInPopup(popupCard)
        Analytics.logEvent(
            "PopupAppUpdateShown",
            "PopupAppUpdateShown",
            "PopupAppUpdateShown"
        )
        return true
    }

    // ============ In-App Update helpers ============
    fun checkInAppUpdate(activity: Activity) {
        // Returns early, with no preference change, on devices older than Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return

        // The remote flag must exceed 4. It also names the retry counter, so flag 7 uses
        // pref_inapp_update_retry_count_7, and raising the flag to 8 starts a fresh count at 0.
        val remoteUpdateFlag = ConfigLoader.appUpdateVersion()
        if (4 >= remoteUpdateFlag) {
            return  // Only when the remote version flag is above 4
        }

        // Check retry limit from config
        val retryKey = "pref_inapp_update_retry_count_" + remoteUpdateFlag
        val maxRetries = ConfigLoader.appUpdateMaxRetries()
        // Counts the flow starts that handleUpdateResult made for this flag. Once the count
        // reaches appUpdateMaxRetries, no further lookup is made, and a maximum of 0 or below
        // stops every attempt.
        val currentRetries = PreferencesDao.getInt(activity, retryKey, 0)
        if (currentRetries >= maxRetries) {
            return
        }

        // Throttle: allow at most once per 24h
        val now = Calendar.getInstance()
        val nowMillis = now.timeInMillis
        val twentyFourHoursInMillis = TimeUnit.DAYS.toMillis(1)
        val lastShownTime =
            PreferencesDao.getLong(activity, "pref_inapp_update_popup_shown_time")
        // Strict comparison, so an attempt exactly 24 hours after the stored time is still
        // refused. The stored time is written only in handleUpdateResult, after a flow actually
        // starts.
        if (nowMillis <= lastShownTime + twentyFourHoursInMillis) {
            return  // Too soon since last attempt
        }

        // appUpdateInfo is an asynchronous task, so this method returns at once and
        // handleUpdateResult runs later on success. A failed lookup reaches no listener here and
        // changes no counter or timestamp.
        val appUpdateManager = AppUpdateManagerFactory.create(activity)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
            handleUpdateResult(
                appUpdateManager,
                activity,
                retryKey,
                appUpdateInfo
            )
        }
    }

    /**
     * popupView is the host container, not the popup itself. The root ids are checked in this
     * fixed order and the first one present is used.
     */
    fun dismissPopup(popupView: ViewGroup, needAnim: Boolean) {
        var popup: View? = null
        if (popupView.findViewById<View?>(R.id.clResumePopupRoot) != null) {
            popup = popupView.findViewById<ConstraintLayout>(R.id.clResumePopupRoot)
        } else if (popupView.findViewById<View?>(R.id.clRewardPopupRoot) != null) {
            popup = popupView.findViewById<ConstraintLayout>(R.id.clRewardPopupRoot)
        } else if (popupView.findViewById<View?>(R.id.clSettingsPopupRoot) != null) {
            popup = popupView.findViewById<ConstraintLayout>(R.id.clSettingsPopupRoot)
        } else if (popupView.findViewById<View?>(R.id.clRemoveAdsRoot) != null) {
            popup = popupView.findViewById<ConstraintLayout>(R.id.clRemoveAdsRoot)
        } else if (popupView.findViewById<View?>(R.id.clMoreGamesRoot) != null) {
            popup = popupView.findViewById<ConstraintLayout>(R.id.clMoreGamesRoot)
        } else if (popupView.findViewById<View?>(R.id.clActionPopupRoot) != null) {
            popup = popupView.findViewById<ConstraintLayout>(R.id.clActionPopupRoot)
        } else if (popupView.findViewById<View?>(R.id.clResultPopupRoot) != null) {
            popup = popupView.findViewById<ConstraintLayout>(R.id.clResultPopupRoot)
        } else if (popupView.findViewById<View?>(R.id.clGamePlayRewardsRoot) != null) {
            popup = popupView.findViewById<ConstraintLayout>(R.id.clGamePlayRewardsRoot)
        } else if (popupView.findViewById<View?>(R.id.clPauseGamePopupRoot) != null) {
            popup = popupView.findViewById<ConstraintLayout>(R.id.clPauseGamePopupRoot)
        } else if (popupView.findViewById<View?>(R.id.clAppUpdateRoot) != null) {
            popup = popupView.findViewById<ConstraintLayout>(R.id.clAppUpdateRoot)
        }

        // Animates only when a known root was found and needAnim is true. Otherwise the container
        // is emptied and made INVISIBLE at once, which also happens when no listed root id
        // matches.
        if (popup != null && needAnim) {
            // Scale is reset to 1 first, so the 150 ms shrink to 0.3 starts from full size even if
            // scaleInPopup's 200 ms grow had not finished.
            popup.scaleX = 1f
            popup.scaleY = 1f
            popup.visibility = View.VISIBLE


            // PopupHideListener is handed the container, not the card. On this path the container
            // is not cleared here, only in the else branch.
            popup.animate()
                .scaleX(0.3f).scaleY(0.3f)
                .setDuration(150)
                .setListener(PopupHideListener(popupView))
        } else {
            popupView.removeAllViews()
            popupView.setVisibility(View.INVISIBLE)
        }
    }

    /**
     * Unlike the other show methods, this one always shows its popup and returns nothing. source
     * is appended to every analytics label and also changes the role of the feedback button.
     */
    fun showRatePopup(
        context: Context,
        rootView: ViewGroup,
        source: String,
        callback: Callback
    ) {
        Analytics.logEvent(
            "AppRatePopupShown",
            "AppRatePopupShown",
            "AppRatePopupShown_" + source
        )
        val popupView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.rate_popup, rootView, false)
        val inputBox = popupView.findViewById<EditText>(ViewIds.etName)
        val popupCard = popupView.findViewById<CardView>(ViewIds.cvRatePopup)
        // etName stays GONE, so the name sent with feedback is whatever that hidden field holds.
        // The card is INVISIBLE rather than GONE, so it is still laid out and has a height for the
        // slide-in below.
        inputBox.visibility = View.GONE
        popupCard.visibility = View.INVISIBLE
        // The rate section starts in front; the feedback button swaps the two sections rather than
        // replacing the layout.
        popupView.findViewById<ConstraintLayout>(ViewIds.clRateSection).visibility = View.VISIBLE
        popupView.findViewById<ConstraintLayout>(ViewIds.clFeedbackSection).visibility = View.INVISIBLE
        popupView.findViewById<TextView>(ViewIds.tvRateUsCTA).setOnClickListener {
            ViewClickHelper.onViewClicked(popupView.findViewById<TextView>(
                ViewIds.tvRateUsCTA
            ), context, object : Callback {
                override fun call(vararg params: Any?) {
                    DeviceUtils.openPlayStore(context, context.packageName)
                    callback.call(0)
                    // Sets PREF_RATE_GIVEN, which changes the feedback button on later calls and
                    // raises showRatePopupIfEligible's wait from 2 days to 7.
                    PreferencesDao.putBoolean(
                        context,
                        "PREF_RATE_GIVEN",
                        true
                    )
                    Analytics.logEvent(
                        "AppRateNudgeClick",
                        "AppRateNudgeClick",
                        "AppRateNudgeClick_" + source
                    )
                }
            })
        }

        // Once the user has tapped rate, any source other than btnRate turns the feedback button
        // into an already-rated button. With PREF_RATE_GIVEN true and source btnRate, the feedback
        // form is still offered.
        if (PreferencesDao.getBoolean(
                context,
                "PREF_RATE_GIVEN"
            ) && source != "btnRate"
        ) {
            popupView.findViewById<TextView>(ViewIds.tvFeedbackUsCTA)
                .setText(context.resources.getString(R.string.rate_btn_no_already))
            popupView.findViewById<TextView>(ViewIds.tvFeedbackUsCTA).setOnClickListener {
                ViewClickHelper.onViewClicked(popupView.findViewById<TextView>(
                    ViewIds.tvFeedbackUsCTA
                ), context, object : Callback {
                    override fun call(vararg params: Any?) {
                        callback.call(0)
                        // PREF_ALREADY_RATED is the flag showRatePopupIfEligible checks first, and
                        // it returns false whenever the flag is set.
                        PreferencesDao.putBoolean(
                            context,
                            "PREF_ALREADY_RATED",
                            true
                        )
                        Analytics.logEvent(
                            "AppRateNudgeAlreadyRatedClick",
                            "AppRateNudgeAlreadyRatedClick",
                            "AppRateNudgeAlreadyRatedClick" + source
                        )
                    }
                })
            }
        } else {
            popupView.findViewById<TextView>(ViewIds.tvFeedbackUsCTA).setOnClickListener {
                ViewClickHelper.onViewClicked(popupView.findViewById<TextView>(
                    ViewIds.tvFeedbackUsCTA
                ), context, object : Callback {
                    // Only flips section visibility: the popup stays open and callback is not
                    // called.
                    override fun call(vararg params: Any?) {
                        popupView.findViewById<ConstraintLayout>(ViewIds.clFeedbackSection)
                            .visibility = View.VISIBLE
                        popupView.findViewById<ConstraintLayout>(ViewIds.clRateSection)
                            .visibility = View.INVISIBLE
                        Analytics.logEvent(
                            "AppRateNudgeFeedbackClick",
                            "AppRateNudgeFeedbackClick",
                            "AppRateNudgeFeedbackClick_" + source
                        )
                    }
                })
            }
        }

        popupView.findViewById<TextView>(ViewIds.tvFeedbackCTA).setOnClickListener {
            ViewClickHelper.onViewClicked(popupView.findViewById<TextView>(
                ViewIds.tvFeedbackCTA
            ), context, object : Callback {
                override fun call(vararg params: Any?) {
                    // An empty feedback field shows a toast and keeps the popup open; nothing is
                    // uploaded and callback is not called.
                    if (popupView.findViewById<EditText>(ViewIds.etFeedback).text != null && popupView.findViewById<EditText>(
                            ViewIds.etFeedback
                        ).text.toString().length > 0
                    ) {
                        val name =
                            if (popupView.findViewById<EditText>(ViewIds.etName).text != null) popupView.findViewById<EditText>(
                                ViewIds.etName
                            ).text.toString() else ""
                        // uploadFeedback writes this off the main thread, so callback runs without
                        // waiting for the database write.
                        val feedbackData = FeedbackData(
                            name,
                            popupView.findViewById<EditText>(ViewIds.etFeedback).text
                                .toString()
                        )
                        uploadFeedback(feedbackData)
                        callback.call(0)
                        Analytics.logEvent(
                            "AppRateNudgeFeedbackSubmitClick",
                            "AppRateNudgeFeedbackSubmitClick",
                            "AppRateNudgeFeedbackSubmitClick_" + source
                        )
                        // PREF_FEEDBACK_GIVEN is set before the background write has finished.
                        // showRatePopupIfEligible treats it like PREF_RATE_GIVEN and waits more
                        // than 7 days.
                        PreferencesDao.putBoolean(
                            context,
                            "PREF_FEEDBACK_GIVEN",
                            true
                        )
                    } else {
                        Toast.makeText(
                            context,
                            context.resources.getString(R.string.input_your_feedback),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
        }
        // Close and ask-me-later both just call callback and log; neither sets a preference.
        popupView.findViewById<ImageView>(ViewIds.ivRateClose).setOnClickListener {
            ViewClickHelper.onViewClicked(popupView.findViewById<ImageView>(
                ViewIds.ivRateClose
            ), context, object : Callback {
                override fun call(vararg params: Any?) {
                    callback.call(0)
                    Analytics.logEvent(
                        "AppRateNudgeCloseClick",
                        "AppRateNudgeCloseClick",
                        "AppRateNudgeCloseClick_" + source
                    )
                }
            })
        }

        popupView.findViewById<TextView>(ViewIds.tvAskMeLaterCTA).setOnClickListener {
            ViewClickHelper.onViewClicked(popupView.findViewById<TextView>(
                ViewIds.tvAskMeLaterCTA
            ), context, object : Callback {
                override fun call(vararg params: Any?) {
                    callback.call(0)
                    Analytics.logEvent(
                        "AppRateNudgeAskMeLaterClick",
                        "AppRateNudgeAskMeLaterClick",
                        "AppRateNudgeAskMeLaterClick_" + source
                    )
                }
            })
        }
        // Added only after every listener is set, replacing anything already in the container.
        rootView.removeAllViews()
        rootView.visibility = View.VISIBLE
        rootView.addView(popupView)
        // Posted so it runs after layout, when popupCard.height is known. The card starts one full
        // height below its place and slides to 0 over 300 ms, so a 600 px card moves from 600 to
        // 0.
        popupView.post {
            val start = popupCard.height.toFloat()
            popupCard.setTranslationY(start)
            popupCard.visibility = View.VISIBLE
            val animator = ObjectAnimator.ofFloat(
                popupCard,
                "translationY",
                start,
                0f
            )
            animator.setDuration(300)
            animator.start()
        }
    }

    /**
     * Returns false early when PREF_ALREADY_RATED is set, or when too few days have passed since
     * PREF_RATE_POPUP_SHOW_TIME.
     */
    fun showRatePopupIfEligible(
        activity: Activity,
        rootView: ViewGroup,
        callback: Callback
    ): Boolean {
        if (canShowPopup(activity) && rateShown) {
            onRateSkipped(activity)
            return false
        }

        if (PreferencesDao.getBoolean(activity, "PREF_ALREADY_RATED"))
            return false
        val prevPopupTime =
            PreferencesDao.getLong(activity, "PREF_RATE_POPUP_SHOW_TIME")
        // A stored time of 0 means never shown, so showRate starts true. Any positive time is
        // replaced by the day-gap test below.
        var showRate = prevPopupTime == 0L
        if (prevPopupTime > 0) {
            val c = DateUtils.calendarOf(prevPopupTime)
            val now = Calendar.getInstance()
            // The day gap is compared strictly. With neither rate nor feedback given, a gap of 3
            // days passes and 2 does not. After either was given, 8 passes and 7 does not.
            val diff = DateUtils.daysBetween(c, now)
            showRate = if (PreferencesDao.getBoolean(
                    activity,
                    "PREF_FEEDBACK_GIVEN"
                ) || PreferencesDao.getBoolean(
                    activity,
                    "PREF_RATE_GIVEN"
                )
            ) {
                // Show only after 7 days
                diff > 7
            } else {
                // Show only after 2 days
                diff > 2
            }
        }

        if (!showRate)
            return false

        return false
    }

    fun showRemoveAdsPopupIfEligible(
        context: Context,
        rootView: ViewGroup,
        callback: Callback
    ): Boolean {
        // A remove-ads purchase ends the check before any preference is read.
        if (UserPurchaseDao.hasRemoveAdsPurchase())
            return false
        val nowMillis = Calendar.getInstance().timeInMillis
        // Not strict here: with a first-open time of 1,000,000 the check passes from 1,900,000 on,
        // whereas showMoreGamesPopup refuses at its exact boundary.
        if (nowMillis < PreferencesDao.getLong(context, "PREF_FIRST_APP_OPEN_TIME") + 900000)
            return false
        val prevPopupTime =
            PreferencesDao.getLong(context, "PREF_REMOVE_ADS_POPUP_SHOW_TIME")
        // As in the rate check, 0 means never shown, and a stored time needs a gap of more than 2
        // days, so 3 passes and 2 does not.
        var showPopup = prevPopupTime == 0L
        if (prevPopupTime > 0) {
            val c = DateUtils.calendarOf(prevPopupTime)
            val now = Calendar.getInstance()
            // Show only after 2 days
            showPopup = DateUtils.daysBetween(c, now) > 2
        }

        if (!showPopup)
            return false
        PreferencesDao.getInt(context, "PREF_USER_PLAY_DAYS_COUNT", 0)

        return false
    }

    // ============ Rate Popup helpers ============
    private fun onRateSkipped(activity: Activity) {
    }

    /**
     * Runs from checkInAppUpdate's success listener. Any availability other than UPDATE_AVAILABLE
     * leaves every preference unchanged.
     */
    private fun handleUpdateResult(
        appUpdateManager: AppUpdateManager,
        activity: Activity,
        retryKey: String,
        appUpdateInfo: AppUpdateInfo
    ) {
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            // The IMMEDIATE flow is tried first, and FLEXIBLE only when IMMEDIATE is not allowed.
            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    // The request code, 9010 here and 9011 for FLEXIBLE, comes back with the
                    // activity result so the activity can tell which flow ended.
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.IMMEDIATE,
                        activity,
                        9010
                    )
                    // The counter and timestamp are written only after startUpdateFlowForResult
                    // returns without throwing. After a SendIntentException, checkInAppUpdate can
                    // therefore try again on its next call without the 24-hour wait.
                    PreferencesDao.putInt(
                        activity,
                        retryKey,
                        PreferencesDao.getInt(activity, retryKey, 0) + 1
                    )
                    PreferencesDao.putLong(
                        activity,
                        "pref_inapp_update_popup_shown_time",
                        Calendar.getInstance().timeInMillis
                    )
                } catch (e: IntentSender.SendIntentException) {
                    LogHelper.logError(PopupHelper::class.java.simpleName, e)
                }
            } else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                try {
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.FLEXIBLE,
                        activity,
                        9011
                    )
                    // Same bookkeeping as the IMMEDIATE branch, using the same retry key and
                    // timestamp, so both flows count against one limit.
                    PreferencesDao.putInt(
                        activity,
                        retryKey,
                        PreferencesDao.getInt(activity, retryKey, 0) + 1
                    )
                    PreferencesDao.putLong(
                        activity,
                        "pref_inapp_update_popup_shown_time",
                        Calendar.getInstance().timeInMillis
                    )
                } catch (e: IntentSender.SendIntentException) {
                    LogHelper.logError(PopupHelper::class.java.simpleName, e)
                }
            }
        }
    }

    /**
     * Runs the database write on the shared cached executor, so the click handler returns at once.
     */
    private fun uploadFeedback(feedbackData: FeedbackData) {
        ThreadExecutors.cachedExecutor.execute { saveFeedbackToDatabase(feedbackData) }
    }

    private fun saveFeedbackToDatabase(feedbackData: FeedbackData) {
        try {
            val database = FirebaseDatabase.getInstance()
            val feedbackRef = database.getReference("feedback_data")
            // push() creates a new unique child key under feedback_data, so each submission gets
            // its own record. The same key goes to Analytics so an event can be matched to its
            // record.
            val id = feedbackRef.push().key!!
            feedbackRef.child(id).setValue(feedbackData)
            val bundle = Bundle()
            bundle.putString("feedback_key", id)
            Analytics.logEventWithBundle("AppRateFeedbackSubmitted", bundle)
        } catch (e: Exception) {
            // Any exception is logged and dropped. The user has already been handed back through
            // callback and is not told.
            LogHelper.logError(PopupHelper::class.java.simpleName, e)
        }
    }

    /**
     * Needs a measured view: height is read directly, so before layout it is 0 and the view does
     * not move. The view ends at the popup_y_offset dimension, not at 0.
     */
    fun slideInPopup(popupView: View) {
        val height = popupView.height.toFloat()
        popupView.translationY = height
        popupView.visibility = View.VISIBLE

        // setListener(null) clears any listener left on this view's animator, such as
        // PopupHideListener from dismissPopup, because view.animate() returns the same animator on
        // every call.
        popupView.animate()
            .translationY(popupView.resources.getDimension(R.dimen.popup_y_offset))
            .setDuration(400)
            .setListener(null)
    }

    /**
     * Counterpart of dismissPopup's animation: grows from 0.3 to 1 over 200 ms, where dismissal
     * shrinks from 1 to 0.3 over 150 ms. The null listener has the same purpose as in
     * slideInPopup.
     */
    fun scaleInPopup(popupView: View) {
        popupView.scaleX = 0.3f
        popupView.scaleY = 0.3f
        popupView.visibility = View.VISIBLE

        popupView.animate().scaleX(1f).scaleY(1f)
            .setDuration(200).setListener(null)
    }
}
