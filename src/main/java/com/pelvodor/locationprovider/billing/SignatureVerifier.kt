/*
 * Verifies a purchase signature with the standard Java security API. The Base64 X.509 key is
 * decoded into an RSA PublicKey, and a SHA1withRSA Signature then checks the UTF-8 bytes of the
 * JSON against the decoded signature.
 */
package com.pelvodor.locationprovider.billing

import android.util.Base64
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.X509EncodedKeySpec

/**
 * Checks that a purchase's JSON was signed with the private key that belongs to the app's
 * public key.
 */
object SignatureVerifier {

    /**
     * @param base64PublicKey the Base64 X.509 RSA public key
     * @param signedData the purchase's JSON
     * @param signature the Base64 SHA1withRSA signature of signedData
     * @return true only for a signature that matches
     * @throws IOException when the key can't be read
     */
    @Throws(IOException::class)
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // The key is read first, so a bad key throws IOException even when the signature is also
        // bad.
        val key = readPublicKey(base64PublicKey)
        val signatureBytes = try {
            Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            // A signature that is not valid Base64 counts as a mismatch, not as an error.
            return false
        }
        return try {
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                update(signedData.toByteArray())
                verify(signatureBytes)
            }
        } catch (e: SignatureException) {
            false
        }
    }

    private fun readPublicKey(base64PublicKey: String): PublicKey = try {
        val keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT)
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(keyBytes))
    } catch (e: IllegalArgumentException) {
        // Malformed Base64 and a key that the RSA factory rejects both become IOException, the one
        // error that verifyPurchase declares.
        throw IOException("Invalid key: $e")
    } catch (e: GeneralSecurityException) {
        throw IOException("Invalid key: $e")
    }
}
