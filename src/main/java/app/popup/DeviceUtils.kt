/*
 * Small device helpers: reading the network operator's country code, checking whether another app
 * can be launched, and opening a store page for an app. Errors while opening the page are logged
 * and never reach the caller.
 */
package app.popup

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.selrivio.puzzle.sudoku.SelriVioApplication

object DeviceUtils {
    // Mobile country code of the network operator, "310" when unavailable
    val carrierMcc: String
        get() {
            val telephonyManager =
                SelriVioApplication.instance.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            val networkOperator = telephonyManager?.networkOperator
            return if (!TextUtils.isEmpty(networkOperator)) {
                // The operator string starts with the three-digit mobile country code, followed by
                // the network code.
                networkOperator!!.substring(0, 3)
            } else {
                "310"
            }
        }

    fun isAppInstalled(context: Context, packageName: String): Boolean {
        // Only packages with a launcher activity count as installed here.
        return context.packageManager.getLaunchIntentForPackage(packageName) != null
    }

    fun openPlayStore(context: Context, appId: String?) {
        try {
            val intent = Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id="
                            + appId + "&referrer=utm_source%3Dsortit%26utm_medium%3Dpopup%26utm_campaign%3Dmoregames")
            )
            // This limits the intent to the Play Store app. If that app is missing, startActivity
            // throws and the catch below retries.
            intent.setPackage("com.android.vending")
            context.startActivity(intent)
        } catch (e: Exception) {
            try {
                LogHelper.logError(DeviceUtils::class.java.simpleName, e)
                // The same link without a package, so any app that handles web links can open it.
                context.startActivity(Intent(
                        Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id="
                                + appId + "&referrer=utm_source%3Dsortit%26utm_medium%3Dpopup%26utm_campaign%3Dmoregames")
                ))
            } catch (e2: Exception) {
                LogHelper.logError(DeviceUtils::class.java.simpleName, e2)
            }
        }
    }
}
