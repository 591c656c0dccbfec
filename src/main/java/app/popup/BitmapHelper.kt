/*
 * Loads images saved in the app's private files and, when asked, crops them into a circle with a
 * white ring. loadBitmap reads and decodes the file, then hands the result to roundCorners, which
 * draws onto a new, slightly larger transparent bitmap. Failures are logged and give null rather
 * than an exception.
 */
package app.popup

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import com.selrivio.puzzle.sudoku.SelriVioApplication
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

object BitmapHelper {
    // Crops the bitmap to a circle and draws a white border around it
    private fun roundCorners(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height

        val w2 = width / 2
        val h2 = height / 2
        // The circle fits the shorter side, so a 100x80 image gets radius 40 and its left and
        // right edges are cut off.
        val radius = Math.min(h2, w2)
        val padding_in_dp = 2
        val padding_in_px = (padding_in_dp * 2.0f).toInt()
         // The output is padding_in_px (4) pixels wider and taller than the source, so 100x80
         // becomes 104x84 with room for the ring. ARGB_4444 keeps an alpha channel so the corners
         // can stay transparent.
         val dstBitmap = Bitmap.createBitmap(width + padding_in_px, height + padding_in_px, Bitmap.Config.ARGB_4444)

        val paint = Paint()
        paint.isAntiAlias = true

        val canvas = Canvas(dstBitmap)
        canvas.drawARGB(0, 0, 0, 0)
        paint.style = Paint.Style.FILL
        canvas.drawCircle(width / 2.0f + padding_in_px / 2.0f, height / 2.0f + padding_in_px / 2.0f, radius.toFloat(), paint)
        // SRC_IN keeps the source bitmap only where the filled circle was drawn, so the circle
        // must be drawn first.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

        canvas.drawBitmap(bitmap, padding_in_px / 2.0f, padding_in_px / 2.0f, paint)
        // Clearing the mode lets the ring paint over the image instead of being masked.
        paint.xfermode = null

        paint.style = Paint.Style.STROKE
        paint.color = -0x1
        paint.strokeWidth = padding_in_dp.toFloat()
        canvas.drawCircle(width / 2.0f + padding_in_px / 2.0f, height / 2.0f + padding_in_px / 2.0f, radius.toFloat(), paint)



        return dstBitmap
    }

    // Loads an image cached in internal storage, optionally cropped to a circle
    fun loadBitmap(uri: String?, isPlayerAvatar: Boolean = true): Bitmap? {
        if (uri == null) {
            return null
        }

        // Slashes are dropped and a prefix is added, so "a/b.png" is read from the file
        // "images_ab.png".
        val fileName = uri.replace("/", "")
        val context = SelriVioApplication.instance.applicationContext

        val filePath = "images_$fileName"
        var bitmap: Bitmap? = null
        try {
            val mOptions = BitmapFactory.Options()
            mOptions.inDither = false
            mOptions.inPurgeable = true
            mOptions.inInputShareable = true
            mOptions.inMutable = true



            var fis: FileInputStream? = null
            try {
                fis = context.openFileInput(filePath)
            } catch (e: FileNotFoundException) {
                LogHelper.logError(BitmapHelper::class.java.simpleName, e)
            }
            if (fis != null) {
                try {
                    bitmap = BitmapFactory.decodeFileDescriptor(fis.fd, null, mOptions)
                    if (bitmap != null && isPlayerAvatar) {
                       bitmap = roundCorners(bitmap)
                    }
                } catch (e: IOException) {
                    LogHelper.logError(BitmapHelper::class.java.simpleName, e)
                } finally {
                    try {
                        fis.close()
                    } catch (e: IOException) {
                        LogHelper.logError(BitmapHelper::class.java.simpleName, e)
                    }
                }
            }
        } catch (ex: OutOfMemoryError) {
            LogHelper.logError(BitmapHelper::class.java.simpleName, Exception(ex))
        }
        return bitmap
    }
}
