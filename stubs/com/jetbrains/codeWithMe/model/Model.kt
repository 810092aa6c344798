// Stand-in for the Code With Me protocol model: users and their properties, and the method table of the licence check.
package com.jetbrains.codeWithMe.model

import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.licensing.CertificateChain
import com.jetbrains.codeWithMe.licensing.LicenseKey
import com.jetbrains.rd.util.reactive.Property
import java.lang.reflect.Method
import java.security.Signature
import java.security.cert.Certificate
import java.util.Base64

data class RdUserId(val clientIdValue: String)

class RdUserModel(val userId: RdUserId, val name: String, val colorBucket: Int)

class RdUserProperties {
  val connected = Property(false)
}

/** The methods the licence check calls, by the id its call site passes. */
object ReflectionHelper {
  private val methods: Map<Long, Method> = mapOf(
    LicensingFacade::class.java.getMethod("getInstance") to listOf(4708355917498504999L, -7258875800689013453L),
    LicensingFacade::class.java.getMethod("getConfirmationStamp", String::class.java) to listOf(4708414138619336519L, -7258782666088067757L),
    LicenseKey::class.java.getMethod("isInvalidFor", String::class.java) to listOf(-7258684797793820075L, 279486779385920246L),
    Base64::class.java.getMethod("getMimeDecoder") to listOf(-7483437672388588935L, -211828687090290861L),
    Signature::class.java.getMethod("getInstance", String::class.java) to listOf(-7259170656060551076L, -114792019080235658L),
    CertificateChain::class.java.getMethod("build", ByteArray::class.java, Collection::class.java, Boolean::class.javaPrimitiveType)
      to listOf(-7259100466960419870L, -114721469609683256L, 156261218776656523L),
    CertificateChain.Validated::class.java.getMethod("getCertificate") to listOf(-7259071013524277058L, -114689353087541868L, 156430862364533207L),
    Signature::class.java.getMethod("initVerify", Certificate::class.java) to listOf(-7258972308530994181L, -114594543497476399L),
    Signature::class.java.getMethod("update", ByteArray::class.java) to listOf(-7251624042406024411L, -110587087890510321L),
    Signature::class.java.getMethod("verify", ByteArray::class.java) to listOf(-7251521872574794929L, -110486910588529051L),
    System::class.java.getMethod("currentTimeMillis") to listOf(-7424658879833297642L, -154173599515129796L),
  ).flatMap { (method, ids) -> ids.map { it to method } }.toMap()

  @JvmStatic
  fun method(id: Long, seed: Long): Method = methods.getValue(id)
}
