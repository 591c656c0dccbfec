/*
 * Checks a purchase's signature against the app's public key with the standard java.security RSA
 * and Signature APIs. Every step sits inside one try, so any failure along the way yields false.
 */
package app.billing

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object SignatureVerifier {
    /**
     * True only when signature is a valid SHA1withRSA signature of signedData under the given
     * X.509 public key. A bad key, bad Base64 or a failed check gives false.
     */
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        return try {
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
            val verifier = Signature.getInstance("SHA1withRSA")
            verifier.initVerify(key)
            // Kotlin's toByteArray encodes as UTF-8, so the bytes checked are signedData's UTF-8
            // form.
            verifier.update(signedData.toByteArray())
            verifier.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: Exception) {
            false
        }
    }
}
