/*
 * Builds the app's bold typeface from the bundled font asset and either returns it or sets it on a
 * button or text view. Each call reads the asset again and creates a new Typeface.
 */
package app.popup

import android.content.Context
import android.graphics.Typeface
import android.widget.Button
import android.widget.TextView

object FontHelper {

    fun loadTypeface(context: Context): Typeface {
        return Typeface.createFromAsset(context.assets, "fonts/BalsamiqSans-Bold.ttf")
    }

    fun applyTypeface(button: Button, context: Context) {
        button.typeface = Typeface.createFromAsset(context.assets, "fonts/BalsamiqSans-Bold.ttf")
    }

    fun applyTextViewTypeface(textView: TextView, context: Context) {
        textView.typeface = Typeface.createFromAsset(context.assets, "fonts/BalsamiqSans-Bold.ttf")
    }
}
