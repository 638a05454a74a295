// Stand-in for the device's AndroidKeyStore (secure hardware, which can't be had here): a JCA provider
// under that name. Keys are made in software (BouncyCastle); each chain is the new key's leaf, carrying the attestation
// challenge, signed by a stand-in attestation key, then that key's own certificate. Whoever plays the
// device installs it with AndroidKeyStoreProvider.install().
package com.velrovio.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Registers a JCA provider named AndroidKeyStore whose EC generator makes software secp256r1 keys
 * and stores, by alias, a two-certificate chain: a leaf carrying the attestation challenge, signed
 * by one lazily created attestation key, then that key's self-signed certificate. The Store only
 * reports, reads and deletes those chains.
 */
class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyPairGenerator.EC", Generator::class.java.name)
  }

  companion object {
    /** The key attestation extension's OID. */
    val ATTESTATION_OID = ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17")
    private val entries = ConcurrentHashMap<String, Array<Certificate>>()
    /** The JDK's own EC provider doesn't load in Robolectric's sandbox: BouncyCastle does the work. */
    private val bc = BouncyCastleProvider()
    private val attestationKey: KeyPair by lazy { ecKeyPair() }
    private val attestationCert: X509Certificate by lazy {
      certificate("CN=Stand-in Attestation", "CN=Stand-in Attestation", attestationKey.public, attestationKey.private, null)
    }

    /** Puts this stand-in first under the name "AndroidKeyStore", in place of any other. */
    fun install() {
      if (Security.getProvider("AndroidKeyStore") is AndroidKeyStoreProvider) return
      Security.removeProvider("AndroidKeyStore")
      Security.insertProviderAt(AndroidKeyStoreProvider(), 1)
    }

    private fun ecKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC", bc)
      .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    private fun certificate(
      subject: String,
      issuer: String,
      key: java.security.PublicKey,
      signer: PrivateKey,
      challenge: ByteArray?,
    ): X509Certificate {
      val now = System.currentTimeMillis()
      val builder = JcaX509v3CertificateBuilder(
        X500Name(issuer), BigInteger(63, SecureRandom()), Date(now - 60_000), Date(now + 365L * 86_400_000), X500Name(subject), key,
      )
      if (challenge != null) {
        // KeyDescription: versions and security levels, the challenge, an empty unique id, no tags.
        val description = arrayOf<ASN1Encodable>(
          ASN1Integer(3), ASN1Enumerated(0), ASN1Integer(3), ASN1Enumerated(0),
          DEROctetString(challenge), DEROctetString(ByteArray(0)), DERSequence(), DERSequence(),
        )
        builder.addExtension(ATTESTATION_OID, false, DERSequence(description))
      }
      val holder = builder.build(JcaContentSignerBuilder("SHA256withECDSA").setProvider(bc).build(signer))
      return JcaX509CertificateConverter().setProvider(bc).getCertificate(holder)
    }
  }

  class Generator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) =
      throw UnsupportedOperationException("initialize with a KeyGenParameterSpec")

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      val s = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec expected")
      val curve = (s.algorithmParameterSpec as? ECGenParameterSpec)?.name ?: "secp256r1"
      // Only secp256r1 is accepted here, unlike the real AndroidKeyStore, which also generates EC
      // keys on other NIST curves such as secp384r1.
      if (curve != "secp256r1") throw java.security.InvalidAlgorithmParameterException("Unsupported curve $curve")
      spec = s
    }

    override fun generateKeyPair(): KeyPair {
      val s = spec ?: throw IllegalStateException("Not initialized")
      val pair = ecKeyPair()
      val leaf = certificate("CN=Android Keystore Key", "CN=Stand-in Attestation", pair.public, attestationKey.private, s.attestationChallenge)
      entries[s.keystoreAlias] = arrayOf(leaf, attestationCert)
      return pair
    }
  }

  /** Holds the generated chains; what the app doesn't call is not kept. */
  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.clone()
    /**
     * Every KeyStore operation from here down throws in this stub. The real AndroidKeyStore
     * returns the generated private key from getKey by alias and lists its entries through
     * aliases().
     */
    override fun engineGetCertificate(alias: String): Certificate = unsupported()
    override fun engineGetKey(alias: String, password: CharArray?): Key = unsupported()
    override fun engineAliases(): Enumeration<String> = unsupported()
    override fun engineSize(): Int = unsupported()
    override fun engineIsKeyEntry(alias: String): Boolean = unsupported()
    override fun engineIsCertificateEntry(alias: String): Boolean = unsupported()
    override fun engineGetCreationDate(alias: String): Date = unsupported()
    override fun engineGetCertificateAlias(cert: Certificate): String = unsupported()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not part of the stand-in")
  }
}
