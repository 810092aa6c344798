// Stand-in for the Code With Me licensing library: PKIX validation against JetBrains' public roots, and licence keys.
package com.jetbrains.codeWithMe.licensing

import java.security.Signature
import java.security.cert.CertPathBuilder
import java.security.cert.CertStore
import java.security.cert.CertificateFactory
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import java.util.Base64
import javax.security.auth.x500.X500Principal

/** Trusts those of JetBrains' public root certificates whose subject is given. */
class CertificateChain(subjects: List<ByteArray>) {
  private val anchors = roots
    .filter { root -> subjects.any { X500Principal(String(it, Charsets.UTF_8)) == root.subjectX500Principal } }
    .map { TrustAnchor(it, null) }
    .toSet()

  /** Validates a PKIX path from [certBytes] through the intermediates to a trusted root; throws when there is none. */
  fun build(certBytes: ByteArray, intermediateCertsBytes: Collection<ByteArray>, checkValidityAtCurrentDate: Boolean): Validated {
    val factory = CertificateFactory.getInstance("X.509")
    val certificate = factory.generateCertificate(certBytes.inputStream()) as X509Certificate
    val intermediates = intermediateCertsBytes.map { factory.generateCertificate(it.inputStream()) }
    val parameters = PKIXBuilderParameters(anchors, X509CertSelector().apply { this.certificate = certificate }).apply {
      isRevocationEnabled = false
      if (!checkValidityAtCurrentDate) date = certificate.notBefore
      addCertStore(CertStore.getInstance("Collection", CollectionCertStoreParameters(intermediates + certificate)))
    }
    CertPathBuilder.getInstance("PKIX").build(parameters)
    return Validated(certificate)
  }

  class Validated(val certificate: X509Certificate)

  companion object {
    internal val roots: List<X509Certificate> by lazy {
      CertificateChain::class.java.getResourceAsStream("jetbrains-root-certificates.pem")!!.use { stream ->
        CertificateFactory.getInstance("X.509").generateCertificates(stream).map { it as X509Certificate }
      }
    }
  }
}

/** A Marketplace licence key: `licenseId-data-signature-certificate`, the last three in Base64. */
class LicenseKey(private val key: String) {
  /** True unless the key is signed by a certificate under the JetBrains roots and licenses [productCode]. */
  fun isInvalidFor(productCode: String): Boolean = runCatching {
    val parts = key.split("-")
    if (parts.size != 4) return true
    val decoder = Base64.getMimeDecoder()
    val data = decoder.decode(parts[1])
    val chain = CertificateChain(CertificateChain.roots.map { it.subjectX500Principal.name.toByteArray() })
    val signature = Signature.getInstance("SHA1withRSA")
    signature.initVerify(chain.build(decoder.decode(parts[3]), emptyList(), false).certificate)
    signature.update(data)
    val license = String(data, Charsets.UTF_8)
    !(signature.verify(decoder.decode(parts[2])) && "\"licenseId\":\"${parts[0]}\"" in license && "\"code\":\"$productCode\"" in license)
  }.getOrDefault(true)
}
