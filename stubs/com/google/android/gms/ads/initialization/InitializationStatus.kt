// A stand-in for the Google Mobile Ads SDK's initialization types, which are not served here.
package com.google.android.gms.ads.initialization

class InitializationStatus internal constructor()

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
