/*
 * Stand-in for the Android Keystore on the JVM host (Robolectric has no "AndroidKeyStore" security
 * provider). It registers a plain JCA provider of that name with a KeyStore and an AES
 * KeyGenerator that share one in-memory map of secret keys: the generator accepts a
 * KeyGenParameterSpec and stores the key it makes under the spec's alias, as the real Keystore
 * does. The keys are ordinary AES keys, so the host's default AES/GCM cipher uses them. That is
 * enough for the app's KeystoreEncryption and for androidx.security-crypto's MasterKey and
 * EncryptedSharedPreferences (Tink's Android Keystore client). Keys live only as long as the JVM.
 */
package com.dalvebex.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/** The "AndroidKeyStore" provider stand-in; call [install] before the app touches the Keystore. */
class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "Android Keystore stand-in for the JVM host") {
    init {
        put("KeyStore.$NAME", StandInKeyStore::class.java.name)
        put("KeyGenerator.AES", StandInAesKeyGenerator::class.java.name)
    }

    /** In-memory KeyStore over [keys]; holds secret keys only. */
    class StandInKeyStore : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key as? SecretKey ?: throw UnsupportedOperationException("secret keys only")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("encoded key entries are not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificate entries are not supported")
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** AES key generator that stores each key under the alias of the KeyGenParameterSpec it was given. */
    class StandInAesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("AndroidKeyStore key generation needs a KeyGenParameterSpec")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            if (random != null) this.random = random
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialized")
            val size = if (spec.keySize > 0) spec.keySize else 256
            val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
            keys[spec.keystoreAlias] = key
            return key
        }
    }

    companion object {
        /** The provider name the app asks for. */
        const val NAME = "AndroidKeyStore"

        /** Keys by alias, shared by the KeyStore and the KeyGenerator. */
        private val keys = ConcurrentHashMap<String, SecretKey>()

        /** Registers the stand-in unless a provider named "AndroidKeyStore" is already installed. */
        @JvmStatic
        @Synchronized
        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
