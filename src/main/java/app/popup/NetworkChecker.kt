/*
 * Answers whether the active network is connected and whether an image is already cached as an
 * internal file.
 */
package app.popup

import android.content.Context
import android.net.ConnectivityManager
import com.selrivio.puzzle.sudoku.SelriVioApplication

object NetworkChecker {
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /**
     * True when the image is cached in internal storage under the "images_" name that
     * BitmapHelper.loadBitmap reads.
     */
    fun isImageAvailable(url: String?): Boolean {
        // Slashes are removed before the prefix is added, so a url of "a/b.png" is looked up as
        // the file "images_ab.png".
        return url != null && SelriVioApplication.instance.getFileStreamPath("images_" + url.replace("/", "")).exists()
    }
}
