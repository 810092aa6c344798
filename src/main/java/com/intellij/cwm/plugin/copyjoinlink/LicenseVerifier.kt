/*
 * Holds the plugin's license checks. Short texts such as prefixes, root keys and action ids are
 * kept masked and unmasked on first use through dec. Most steps call a Method looked up by
 * ReflectionHelper from a pair of longs, invoked through the call extension so that the target's
 * own exception surfaces. verifyProduct reads the license text for a product and picks a key,
 * signed-stamp or evaluation check by prefix. The public checks wrapped in runCatching turn any
 * failure into false; hasLicense and buildCertificate let exceptions escape. Messages reach the
 * user by running a looked-up action whose DataContext answers with the message and product code.
 */
package com.intellij.cwm.plugin.copyjoinlink

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.licensing.CertificateChain
import com.jetbrains.codeWithMe.licensing.LicenseKey
import com.jetbrains.codeWithMe.model.ReflectionHelper
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date

object LicenseVerifier {
    /**
     * Has 256 entries, so the low byte of any char picks an entry; dec uses the value as the
     * offset subtracted from both starting keys.
     */
    private val keyTable = intArrayOf(
        253, 177, 162, 217, 242, 49, 221, 212, 187, 99,
        70, 151, 166, 23, 192, 204, 160, 117, 196, 88,
        213, 2, 245, 104, 157, 84, 237, 132, 222, 188,
        92, 141, 208, 239, 20, 156, 193, 97, 149, 155,
        218, 118, 255, 103, 244, 13, 243, 100, 128, 125,
        50, 136, 40, 94, 144, 57, 59, 202, 58, 209,
        145, 167, 73, 18, 85, 33, 43, 26, 133, 106,
        194, 172, 77, 203, 185, 66, 143, 7, 184, 249,
        174, 79, 28, 124, 226, 65, 17, 68, 150, 22,
        41, 110, 0, 30, 46, 190, 138, 123, 225, 197,
        11, 53, 171, 54, 14, 75, 146, 176, 39, 180,
        96, 153, 31, 5, 127, 186, 165, 93, 147, 158,
        67, 224, 183, 179, 233, 51, 170, 56, 178, 175,
        220, 248, 200, 182, 216, 135, 228, 230, 232, 10,
        113, 1, 37, 4, 189, 76, 142, 111, 119, 6,
        120, 131, 134, 198, 250, 109, 74, 32, 83, 214,
        3, 251, 52, 252, 44, 42, 102, 61, 122, 35,
        168, 91, 114, 25, 235, 215, 15, 115, 81, 86,
        206, 9, 169, 234, 98, 154, 105, 48, 47, 27,
        78, 29, 241, 21, 89, 60, 34, 101, 129, 63,
        62, 24, 207, 236, 231, 19, 152, 64, 240, 238,
        36, 82, 229, 140, 107, 173, 130, 116, 164, 210,
        71, 199, 201, 55, 38, 121, 254, 95, 12, 161,
        69, 223, 219, 16, 72, 139, 126, 45, 181, 247,
        205, 148, 195, 159, 211, 90, 108, 87, 227, 163,
        80, 137, 112, 246, 191, 8
    )

    /**
     * Seven entries, matching the j % 7 cycle in unpackStrings.
     */
    private val charPattern = intArrayOf(12, 88, 99, 5, 70, 59, 74)

    /**
     * Object properties initialize in declaration order, so keyTable, charPattern and this pool
     * must stay above every val that calls dec, or dec would read a null array.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Cache parallel to encryptedStrings: a slot stays null until dec fills it, and later calls
     * return the cached string.
     */
    private val decryptedStrings = arrayOfNulls<String>(29)

    /**
     * These values are unmasked once, when the object initializes; a bad id here fails the whole
     * object initialization.
     */
    @JvmStatic
    val pluginProductCode = dec(401729550 - 20909, -401729550 - 3737, 63926694955044L.toInt())
    @JvmStatic
    val subjectRoot1Key = dec(401729550 - 20896, 401729550 - 12453, 63926694955044L.toInt())
    @JvmStatic
    val subjectRoot2Key = dec(401729550 - 20895, 401729550 - 3424, 63926694955044L.toInt())

    @JvmStatic
    private val oneSecond = 1000L
    @JvmStatic
    private val oneMinute = 60 * oneSecond
    @JvmStatic
    private val oneHour = 60 * oneMinute
    /**
     * 48 hours in milliseconds: 48 × 3,600,000 = 172,800,000.
     */
    @JvmStatic
    val stampValidityPeriod = 48 * oneHour

    /**
     * The three prefixes select the branches of verifyProduct, and the first prefix that matches
     * wins.
     */
    @JvmStatic
    val keyPrefix = dec(401729550 - 20898, -401729550 - 824, 63926694955044L.toInt())
    @JvmStatic
    val stampPrefix = dec(401729550 - 20897, 401729550 - 7711, 63926694955044L.toInt())
    @JvmStatic
    val evalPrefix = dec(401729550 - 20900, 401729550 + 570, 63926694955044L.toInt())

    // Unpacks the string pool: each segment is a run of length-prefixed chunks whose chars are XOR-masked per segment
    private fun unpackStrings(): Array<String?> {
        val pool = arrayOfNulls<String>(29)
        var count = 0
        // Each segment is read from a first chunk length, then alternates chunk text and a single
        // length char: a length char of code 8 means the next chunk has 8 chars.
        val segments = arrayOf("=hT3s\u000fa&qK*\u0001&\u0001/\u0001(\u0001Q\u0001Z\u0001C\u0001L\u0001u\u0001:\u0001#\u0001,\u0001U\u0001^\u0001G\u0001@\u0001I\u000fHöì\u00087ÒdÁ|òÖ\u008a\u008bNU\u0008\u0004ge:\u0006\u0094B\u0009\u0001 \u0001) 'y%ù\u000eìC\u0006æ\u00163\u0081Ý=#aÜÄ\$àÔ`\u0095Úô\u0018õUòG¯y\u0010«J´\u009f< \u0005\u009f.8=æþZ¶\u000a\u0005\u0087\u0004g\u0090S\u0010\u0081\u000a¼ú:Ë\$âØ\u009c\u0086\u0007\u0012ÛÛw\u0015ã2ðû¿:,5Vú\u0081\u0097\u0092CþX\u008fÇ¿Eh\u0004)µÀ3", "ÅÜ\u0086¢g\u0095\u00052?¬\u009dh")
        val firstChunkLengths = intArrayOf(11, 6)
        val segmentKeys = intArrayOf(27, 36)
        for (segment in segments.indices) {
            val data = segments[segment]
            var chunkLength = firstChunkLengths[segment]
            var pos = 0
            while (true) {
                val chars = data.substring(pos, pos + chunkLength).toCharArray()
                for (j in chars.indices) {
                    // j restarts at 0 in each chunk, so the mask cycles through charPattern from
                    // its first entry in every chunk, combined with that segment's key.
                    chars[j] = (chars[j].code xor (segmentKeys[segment] xor charPattern[j % 7])).toChar()
                }
                pool[count++] = String(chars).intern()
                pos += chunkLength
                if (pos >= data.length) break
                // When the last chunk ends exactly at the end of the data, the loop stops before
                // reading another length char.
                chunkLength = data[pos].code
                pos++
            }
        }
        // Slots are filled in order across both segments; any unused slots stay null, and dec
        // throws on a null slot.
        return pool
    }

    // Decrypts and caches an entry of the string pool
    private fun dec(id: Int, key: Int, seed: Int): String {
        // Only 0 to 28 are valid results; any other mix of id and seed throws
        // ArrayIndexOutOfBoundsException.
        val index = (id xor seed xor 0x5e52) and 0xffff
        decryptedStrings[index]?.let { return it }
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first masked char selects the offset, so both starting keys depend on the stored
        // text as well as on key and seed.
        val offset = keyTable[chars[0].code and 0xff]
        val mixed = key xor seed
        // Subtraction wraps into 0..255: a low byte of 16 with offset 200 gives -184, which
        // becomes 72.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
            if (i % 2 == 0) {
                chars[i] = (chars[i].code xor evenKey).toChar()
                // Rotates the 8-bit key right by 3 (8 becomes 1) and mixes in the just-unmasked
                // char, so each position's key depends on all earlier chars of the same parity.
                evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
            } else {
                chars[i] = (chars[i].code xor oddKey).toChar()
                oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
            }
        }
        val result = String(chars).intern()
        // The result is stored without locking, so two threads may both unmask the same entry.
        decryptedStrings[index] = result
        return result
    }

    // Reflective call that rethrows the invoked method's own exception instead of the wrapper
    private fun Method.call(receiver: Any?, vararg args: Any?): Any? =
        try {
            // A null receiver is used for static methods.
            invoke(receiver, *args)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }

    /**
     * Not wrapped in runCatching: a lookup or invocation failure propagates to the caller.
     */
    fun hasLicense(productCode: String): Boolean {
        val seed = 65911975789465L
        val facadeMethod = ReflectionHelper.method(4708355917498504999L, seed)
        // No facade available means no license.
        val facade = facadeMethod.call(null) as LicensingFacade?
        if (facade == null) return false

        val methodHas = ReflectionHelper.method(4708414138619336519L, seed)
        // Only nullness matters: any returned text, even unparsable, counts as licensed.
        val result = methodHas.call(facade, productCode) as String?
        return result != null
    }

    fun verifyProduct(productCode: String): Boolean {
        val seed = 2042764237197L
        // Catches every Throwable, so a missing part, a bad number, a failed cast or a rejected
        // certificate all yield false.
        return runCatching {
            val facadeMethod = ReflectionHelper.method(-7258875800689013453L, seed)
            val facade = facadeMethod.call(null) as LicensingFacade? ?: return@runCatching false

            val methodHas = ReflectionHelper.method(-7258782666088067757L, seed)
            val licenseData = methodHas.call(facade, productCode) as String? ?: return@runCatching false

            when {
                licenseData.startsWith(keyPrefix) -> {
                    val rest = licenseData.substring(keyPrefix.length)
                    val keyObj = LicenseKey(rest)
                    val methodValidate = ReflectionHelper.method(-7258684797793820075L, seed)
                    val valid = (methodValidate.call(keyObj, productCode) as Boolean)
                    // Returns the negation of the Boolean returned by the looked-up method.
                    !valid
                }

                licenseData.startsWith(stampPrefix) -> {
                    val rest = licenseData.substring(stampPrefix.length)
                    // Expected layout: magic:timestamp:signedValue:algorithm:base64
                    // signature:base64 certificate, then optional intermediate certificates; fewer
                    // than six parts throws and gives false.
                    val parts = rest.split(":")
                    val decoderMethod = ReflectionHelper.method(-7483437672388588935L, seed)
                    val b64 = decoderMethod.call(null) as Base64.Decoder

                    val magic = parts[0]
                    val timestamp = parts[1].toLong()
                    val signedValue = parts[2]
                    val algorithm = parts[3]
                    val signatureBytes = b64.decode(parts[4].toByteArray(StandardCharsets.UTF_8))
                    val certBytes = b64.decode(parts[5].toByteArray(StandardCharsets.UTF_8))

                    // remaining parts are intermediate certificates
                    val intermediateCertsList = mutableListOf<ByteArray>()
                    for (i in 6 until parts.size) {
                        intermediateCertsList.add(b64.decode(parts[i].toByteArray(StandardCharsets.UTF_8)))
                    }

                    val signObjMethod = ReflectionHelper.method(-7259170656060551076L, seed)
                    // The Signature is obtained for the algorithm named inside the stamp itself.
                    val signature = signObjMethod.call(null, algorithm) as Signature

                    // The two root keys, as UTF-8 bytes, are the anchors the certificate chain is
                    // built against.
                    val chain = CertificateChain(listOf(subjectRoot1Key.toByteArray(StandardCharsets.UTF_8), subjectRoot2Key.toByteArray(StandardCharsets.UTF_8)))

                    val buildMethod = ReflectionHelper.method(-7259100466960419870L, seed)
                    // The final true is passed as the flag that buildCertificate names
                    // checkValidityAtCurrentDate.
                    val chainObj = buildMethod.call(chain, certBytes, intermediateCertsList, true)

                    val buildCryptoMethod = ReflectionHelper.method(-7259071013524277058L, seed)
                    val cert = buildCryptoMethod.call(chainObj) as X509Certificate

                    val initVerifyMethod = ReflectionHelper.method(-7258972308530994181L, seed)
                    // The signature object is first given the certificate, then the content bytes,
                    // then the signature bytes, in that order.
                    initVerifyMethod.call(signature, cert)

                    // Only timestamp and signedValue are covered: timestamp 5000 and value abc
                    // sign the text 5000:abc.
                    val signedContent = timestamp.toString() + ":" + signedValue
                    val updateMethod = ReflectionHelper.method(-7251624042406024411L, seed)
                    updateMethod.call(signature, signedContent.toByteArray(StandardCharsets.UTF_8))

                    val verifyMethod = ReflectionHelper.method(-7251521872574794929L, seed)
                    val verified = verifyMethod.call(signature, signatureBytes) as Boolean
                    if (!verified) return@runCatching false

                    // magic is not covered by the signature; it only has to equal signedValue.
                    if (magic != signedValue) return@runCatching false

                    val nowMethod = ReflectionHelper.method(-7424658879833297642L, seed)
                    val nowMs = nowMethod.call(null) as Long
                    // The window is symmetric, so stamps dated up to 48 hours ahead also pass.
                    // With timestamp 1,000, a now of 172,800,999 gives a difference of 172,799,999
                    // and passes; at 172,801,000 the difference equals the period and fails.
                    Math.abs(nowMs - timestamp) < stampValidityPeriod
                }

                licenseData.startsWith(evalPrefix) -> {
                    // Evaluation text is accepted only on EAP builds; elsewhere this branch is
                    // false.
                    if (ApplicationInfoImpl.getShadowInstance().isEAP) {
                        val timestamp = licenseData.substring(evalPrefix.length)
                        val now = Date()
                        val expiry = Date(timestamp.toLong())
                        // Strictly before: a now equal to the expiry is already expired.
                        now.before(expiry)
                    } else false
                }

                else -> false
            }
        }.getOrElse { false }
    }

    /**
     * Returns the negation of the looked-up method's Boolean, as the key branch of verifyProduct
     * does; any exception gives false.
     */
    fun validateKey(key: String, productCode: String): Boolean {
        val seed = 25045304017198L
        return runCatching {
            val keyObj = LicenseKey(key)
            val methodValidate = ReflectionHelper.method(279486779385920246L, seed)
            val raw = (methodValidate.call(keyObj, productCode) as Boolean)
            !raw
        }.getOrElse { false }
    }

    /**
     * The text must be epoch milliseconds; non-numeric text throws NumberFormatException, which
     * becomes false.
     */
    fun isNotExpired(expirationTime: String): Boolean {
        return runCatching {
            val now = Date()
            val expiry = Date(expirationTime.toLong())
            now.before(expiry)
        }.getOrElse { false }
    }

    /**
     * Parses the same layout as the stamp branch of verifyProduct, without a prefix; the two must
     * be changed together.
     */
    fun verifyServerStamp(serverStamp: String): Boolean {
        val seed = 19928916884647L
        return runCatching {
            val parts = serverStamp.split(":")
            val decoderMethod = ReflectionHelper.method(-211828687090290861L, seed)
            val b64 = decoderMethod.call(null) as Base64.Decoder

            val magic = parts[0]
            val timestamp = parts[1].toLong()
            val signedValue = parts[2]
            val algorithm = parts[3]
            val signatureBytes = b64.decode(parts[4].toByteArray(StandardCharsets.UTF_8))
            val certBytes = b64.decode(parts[5].toByteArray(StandardCharsets.UTF_8))
            // remaining parts are intermediate certificates
            val intermediateCertsList = mutableListOf<ByteArray>()
            for (i in 6 until parts.size) {
                intermediateCertsList.add(b64.decode(parts[i].toByteArray(StandardCharsets.UTF_8)))
            }

            val signObjMethod = ReflectionHelper.method(-114792019080235658L, seed)
            val signature = signObjMethod.call(null, algorithm) as Signature

            val chain = CertificateChain(listOf(subjectRoot1Key.toByteArray(StandardCharsets.UTF_8), subjectRoot2Key.toByteArray(StandardCharsets.UTF_8)))

            val buildMethod = ReflectionHelper.method(-114721469609683256L, seed)
            val chainObj = buildMethod.call(chain, certBytes, intermediateCertsList, true)

            val buildCryptoMethod = ReflectionHelper.method(-114689353087541868L, seed)
            val cert = buildCryptoMethod.call(chainObj) as X509Certificate

            val initVerifyMethod = ReflectionHelper.method(-114594543497476399L, seed)
            initVerifyMethod.call(signature, cert)

            val signedContent = timestamp.toString() + ":" + signedValue
            val updateMethod = ReflectionHelper.method(-110587087890510321L, seed)
            updateMethod.call(signature, signedContent.toByteArray(StandardCharsets.UTF_8))

            val verifyMethod = ReflectionHelper.method(-110486910588529051L, seed)
            val verified = verifyMethod.call(signature, signatureBytes) as Boolean
            if (!verified) return@runCatching false

            if (magic != signedValue) return@runCatching false

            val nowMethod = ReflectionHelper.method(-154173599515129796L, seed)
            val nowMs = nowMethod.call(null) as Long
            Math.abs(nowMs - timestamp) < stampValidityPeriod
        }.getOrElse { false }
    }

    /**
     * Unlike the checks above, this throws on failure instead of returning false.
     */
    fun buildCertificate(certBytes: ByteArray, intermediateCertsBytes: Collection<ByteArray>, checkValidityAtCurrentDate: Boolean): X509Certificate {
        val seed = 98467872833764L
        val chain = CertificateChain(listOf(subjectRoot1Key.toByteArray(StandardCharsets.UTF_8), subjectRoot2Key.toByteArray(StandardCharsets.UTF_8)))

        val buildMethod = ReflectionHelper.method(156261218776656523L, seed)
        val chainObj = buildMethod.call(chain, certBytes, intermediateCertsBytes, checkValidityAtCurrentDate)
        val buildCryptoMethod = ReflectionHelper.method(156430862364533207L, seed)
        return buildCryptoMethod.call(chainObj) as X509Certificate
    }

    fun showMessageLater(message: String?) {
        // Without a running application the message is dropped.
        val app = ApplicationManager.getApplication() ?: return
        // nonModal defers the message until no modal dialog is showing.
        app.invokeLater({ showMessage(message) }, ModalityState.nonModal())
    }

    private fun invokeAction(productCode: String, message: String?) {
        val seed = 32679439155344L
        val mgr = ActionManager.getInstance() ?: return
        val id = dec(-967034460 - -25903, 967034460 - 30721, seed.toInt())
        // Falls back to a second action id; if neither action exists, nothing is shown.
        val action = mgr.getAction(id) ?: mgr.getAction(dec(-967034460 - -25900, 967034460 - 27987, seed.toInt()))
        // The action receives the message and product code only through the DataContext, answered
        // by resolveKeyword.
        action?.actionPerformed(AnActionEvent.createFromDataContext("", Presentation(), createDataContext(productCode, message)))
    }

    private fun createDataContext(productCode: String, message: String?): DataContext {
        return DataContext { dataId -> resolveKeyword(productCode, message, dataId) }
    }

    /**
     * Guards any predicate: a thrown Throwable counts as false, the same as a failed check.
     */
    fun runCheck(action: () -> Boolean): Boolean {
        return runCatching {
            action()
        }.getOrElse { false }
    }

    private fun showMessage(message: String?) {
        // Always uses pluginProductCode, whatever product the caller was checking.
        invokeAction(pluginProductCode, message)
    }

    private fun resolveKeyword(productCode: String, message: String?, dataId: String): String? {
        val seed = 139703359919447L
        // Each data id is compared with an unmasked key; dec serves repeat calls from its cache,
        // and unknown ids get null.
        return when (dataId) {
            dec(958645980 + 17463, -958645980 - 27258, seed.toInt()) -> {
                message
            }

            dec(958645980 + 17460, -958645980 - 44687, seed.toInt()) -> {
                productCode
            }

            else -> {
                null
            }
        }
    }
}
