package com.fennoria.shared_core

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptUtil {
    private const val IV_LENGTH = 16

    /**
     * Decrypts a key-server response: Base64 of a 16-byte IV followed by AES/CBC/PKCS5 cipher
     * text, keyed with the SHA-256 of key. Throws on text that is not in that form.
     */
    fun decrypt(text: String, key: String): String {
        val bytes = Base64.decode(text.trim(), Base64.DEFAULT)
        val keyBytes = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(bytes, 0, IV_LENGTH))
        return String(cipher.doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH), Charsets.UTF_8)
    }
}
