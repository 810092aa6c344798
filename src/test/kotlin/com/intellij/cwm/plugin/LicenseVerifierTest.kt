/*
 * Tests LicenseVerifier against keys and stamps signed with a key pair made for the test, which
 * sits under none of the JetBrains roots. keytool writes a self-signed RSA certificate into a
 * temporary PKCS12 store. sign() then produces Base64 signatures with it. The tests check the
 * decoded constants, that self-signed keys and stamps are refused, expiry parsing, and that
 * licence messages reach the Register action.
 */
package com.intellij.cwm.plugin

import com.intellij.cwm.plugin.copyjoinlink.LicenseVerifier
import com.intellij.openapi.actionSystem.*
import java.io.File
import java.nio.file.Files
import java.security.*
import java.util.Base64
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.Assertions.*

class LicenseVerifierTest {
  private val encoder = Base64.getEncoder()

  /** A certificate and its key made here, outside the JetBrains roots. */
  private val keyStore = Files.createTempDirectory("cwm").resolve("test.p12").toString().let { path ->
    ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", path, "-storepass", "secret",
                   "-alias", "test", "-keyalg", "RSA", "-dname", "CN=JetProfile CA", "-validity", "2").start().waitFor()
    KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, "secret".toCharArray()) } }
  }
  private val certificate = keyStore.getCertificate("test").encoded

  // License keys use the SHA1withRSA default; the server stamp below passes SHA256withRSA.
  private fun sign(data: String, algorithm: String = "SHA1withRSA") = Signature.getInstance(algorithm).run {
    initSign(keyStore.getKey("test", "secret".toCharArray()) as PrivateKey)
    update(data.toByteArray())
    encoder.encodeToString(sign())
  }

  @Test
  fun `decodes the product code, prefixes and root subjects`() {
    assertEquals(listOf("PCWMP", "key:", "stamp:", "eval:", "CN=JetProfile CA", "CN=License Servers CA"),
                 with(LicenseVerifier) { listOf(pluginProductCode, keyPrefix, stampPrefix, evalPrefix, subjectRoot1Key, subjectRoot2Key) })
  }

  @Test
  fun `refuses everything that is not signed under the JetBrains roots`() {
    assertFalse(LicenseVerifier.hasLicense(LicenseVerifier.pluginProductCode))
    assertFalse(LicenseVerifier.verifyProduct(LicenseVerifier.pluginProductCode))
    val data = """{"licenseId":"TEST","products":[{"code":"PCWMP"}]}"""
    // Key layout: id, Base64 data, signature and Base64 certificate, joined by '-'. Base64 output
    // has no '-', so the parts stay separable.
    val key = "TEST-${encoder.encodeToString(data.toByteArray())}-${sign(data)}-${encoder.encodeToString(certificate)}"
    assertFalse(LicenseVerifier.validateKey(key, "PCWMP"))
    assertFalse(LicenseVerifier.validateKey("TEST-not-a-key", "PCWMP"))
    val now = System.currentTimeMillis()
    // Stamp layout: m, time, m, algorithm, signature over "time:m", and Base64 certificate, joined
    // by ':'.
    assertFalse(LicenseVerifier.verifyServerStamp("m:$now:m:SHA256withRSA:${sign("$now:m", "SHA256withRSA")}:${encoder.encodeToString(certificate)}"))
    // A stamp whose time is not a number is refused.
    assertFalse(LicenseVerifier.verifyServerStamp("m:soon:m"))
    // Building a chain for the self-made certificate over an empty list throws.
    assertThrows<Exception> { LicenseVerifier.buildCertificate(certificate, emptyList(), true) }
  }

  @Test
  fun `tells expiry times`() {
    // The time is parsed as milliseconds: 60 seconds ahead is not expired, 60 seconds ago is, and
    // a non-number counts as expired.
    assertTrue(LicenseVerifier.isNotExpired("${System.currentTimeMillis() + 60_000}"))
    assertFalse(LicenseVerifier.isNotExpired("${System.currentTimeMillis() - 60_000}"))
    assertFalse(LicenseVerifier.isNotExpired("never"))
  }

  @Test
  fun `asks the Register action to show the message`() {
    LicenseVerifier.showMessageLater("Buy a licence")
    // The message is posted to the event thread; an empty onEdt waits until it has run.
    onEdt {}
    val register = ActionManager.getInstance().getAction("Register") as RegisterAction
    assertEquals("PCWMP" to "Buy a licence", register.requests.last())
  }
}
