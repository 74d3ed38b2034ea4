/*
 * Provides the encrypted content file store and the two keys it uses. forContext records the
 * no-backup directory and must run before either key is fetched, or both lookups fail with
 * CONTENT_KEY_NOT_INITIALIZED. dataKey unwraps the stored data key with the keystore key from key,
 * or generates and wraps one on first use. A marker file kept beside each key makes a lost key
 * fail as missing instead of being silently replaced. Each key is cached after its first success,
 * and every failure surfaces as IOException.
 */
package com.ixdevia.student.spike.delivery

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.ixdevia.student.spike.learn.store.ContentFiles
import com.ixdevia.student.spike.learn.store.EncryptedContentFiles
import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// Owns content-at-rest keys: an AndroidKeyStore AES/GCM key wraps a generated
// 256-bit data key, which is stored in the no-backup files directory.
object ContentProtection {
    private const val ALIAS = "boial.content.aes-gcm.v1"
    private val KEY_MAGIC = "BLKEY002".toByteArray(Charsets.US_ASCII)
    /**
     * Once a key is obtained it is cached, and later calls return it without touching the keystore
     * or disk.
     */
    @Volatile
    private var cached: SecretKey? = null
    @Volatile
    private var cachedData: SecretKey? = null
    @Volatile
    private var enrollment: File? = null
    @Volatile
    private var dataDirectory: File? = null

    /**
     * This only sets the paths; every context gets the same lazily built store.
     */
    fun forContext(context: Context): ContentFiles {
        dataDirectory = context.applicationContext.noBackupFilesDir
        enrollment = File(context.applicationContext.noBackupFilesDir, "content-key-v1")
        return files
    }

    /**
     * The store receives the key functions by reference, so no key is loaded until the store asks
     * for one.
     */
    val files: ContentFiles by lazy { EncryptedContentFiles(::key, ::dataKey) }

    @Synchronized
    private fun dataKey(create: Boolean): SecretKey {
        cachedData?.let { return it }
        try {
            val dir = dataDirectory ?: throw IOException("CONTENT_KEY_NOT_INITIALIZED")
            val file = File(dir, "content-data-key-v2.bin")
            val marker = File(dir, "content-data-key-v2.created")
            val raw = if (file.isFile) {
                // magic + IV + wrapped key + GCM tag
                if (file.length() != 8L + 12L + 32L + 16L) throw IOException("CONTENT_KEY_FORMAT")
                // The length is checked before reading and again on the bytes read, so a file that
                // changes in between still fails as CONTENT_KEY_FORMAT.
                val bytes = file.readBytes()
                if (bytes.size != 68 || !bytes.copyOfRange(0, 8).contentEquals(KEY_MAGIC))
                    throw IOException("CONTENT_KEY_FORMAT")
                Cipher.getInstance("AES/GCM/NoPadding").run {
                    // Bytes 8 to 19 are the IV, and the magic is authenticated as AAD, so any
                    // change to it or to the ciphertext makes doFinal throw.
                    init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(128, bytes.copyOfRange(8, 20)))
                    updateAAD(KEY_MAGIC)
                    doFinal(bytes, 20, bytes.size - 20)
                }
            } else {
                // The marker shows that a data key was created before, so a missing file fails
                // here instead of a new key being generated that cannot read existing content.
                if (!create || marker.exists()) throw IOException("CONTENT_DATA_KEY_MISSING")
                ByteArray(32).also { SecureRandom().nextBytes(it) }.also { generated -> Cipher.getInstance("AES/GCM/NoPadding").apply {
                    // The keystore key requires randomized encryption, so the cipher chooses the
                    // IV, and the fixed file layout needs that IV to be 12 bytes.
                    init(Cipher.ENCRYPT_MODE, key(true))
                    updateAAD(KEY_MAGIC)
                    if (iv.size != 12) throw IOException("CONTENT_IV")
                    val persisted = KEY_MAGIC + iv + doFinal(generated)
                    dir.mkdirs()
                    val staging = File(dir, "content-data-key-v2.tmp")
                    // The file is written to a staging file, synced, then moved, so the key file
                    // is either absent or complete; the finally removes a partial staging file
                    // after a failure.
                    try {
                        staging.outputStream().use { it.write(persisted); it.fd.sync() }
                        try {
                            Files.move(
                                staging.toPath(), file.toPath(),
                                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
                            )
                        } catch (_: AtomicMoveNotSupportedException) {
                            Files.move(staging.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
                        }
                    } finally { staging.delete() }
                } }
            }
            try {
                if (raw.size != 32) throw IOException("CONTENT_KEY_FORMAT")
                // The marker is written only once a 32-byte key has been produced, whether it was
                // read or generated.
                marker.takeIf { !it.isFile }?.writeText("1\n")
                return SecretKeySpec(raw, "AES").also { cachedData = it }
            } finally {
                // SecretKeySpec keeps its own copy, so zeroing raw clears only the temporary
                // plaintext.
                raw.fill(0)
            }
        } catch (e: Exception) {
            // Other exceptions, including a GCM tag failure, are wrapped as
            // CONTENT_KEY_UNAVAILABLE.
            throw if (e is IOException) e else IOException("CONTENT_KEY_UNAVAILABLE", e)
        }
    }

    @Synchronized
    private fun key(create: Boolean): SecretKey {
        cached?.let { return it }
        try {
            val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val existing = store.getKey(ALIAS, null)
            val marker = enrollment ?: throw IOException("CONTENT_KEY_NOT_INITIALIZED")
            // An existing keystore key backfills the enrollment marker, so a later loss of the
            // alias is reported as missing.
            if (existing != null) return (existing as SecretKey).also {
                marker.parentFile?.mkdirs()
                if (!marker.exists()) marker.writeText("1\n")
                cached = it
            }
            // No key plus an existing marker means the key was lost, and a fresh key would leave
            // the wrapped data key unreadable.
            if (!create || marker.exists()) throw IOException("CONTENT_KEY_MISSING")
            // An alias that exists but yields no key is never overwritten.
            if (store.containsAlias(ALIAS)) throw IOException("CONTENT_KEY_UNAVAILABLE")
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            ).setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .build())
            return generator.generateKey().also {
                marker.parentFile?.mkdirs()
                marker.writeText("1\n")
                cached = it
            }
        } catch (e: Exception) {
            throw if (e is IOException) e else IOException("CONTENT_KEY_UNAVAILABLE", e)
        }
    }
}
