/*
 * Declares a package-wide logger registered under the SessionService class.
 */
package com.intellij.cwm.plugin.copyjoinlink

import com.intellij.openapi.diagnostic.Logger

val logger: Logger = Logger.getInstance(SessionService::class.java)
