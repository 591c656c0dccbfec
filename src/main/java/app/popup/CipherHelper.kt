/*
 * Whatever text is passed, null included, decrypt throws InvalidKeyException and never returns, so
 * only each caller's catch path ever runs.
 */
package app.popup

import java.security.InvalidKeyException

/**
 * The bundled puzzle sets are encrypted and their key is not in this source, so nothing is
 * decoded: decrypt fails as a missing key does, and UserHelper.loadDefaultPuzzles takes its
 * fallback.
 */
object CipherHelper {
    fun decrypt(text: String?): String {
        throw InvalidKeyException("No key for the bundled puzzle sets")
    }
}
