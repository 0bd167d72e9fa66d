package expo.modules.nextapp.backupDomain.utils

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object CryptoUtil {

    /**
     * The remote domain lists are Base64 text of AES/ECB/PKCS5Padding ciphertext whose AES key is
     * the SHA-256 digest of the key text. Any failure gives "", so callers can try another key.
     */
    fun decrypt(encrypted: String, key: String): String {
        return try {
            val aesKey = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"))
            String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), Charsets.UTF_8)
        } catch (_: Exception) {
            ""
        }
    }
}
