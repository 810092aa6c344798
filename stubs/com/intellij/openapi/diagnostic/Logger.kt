// Stand-in for IntelliJ's logger, over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val log: java.util.logging.Logger) {
  fun info(message: String) = log.info(message)

  fun warn(message: String, t: Throwable? = null) = log.log(Level.WARNING, message, t)

  /**
   * Only logs, where IntelliJ also reports an IDE error.
   */
  fun error(message: String) = log.severe(message)

  companion object {
    @JvmStatic
    fun getInstance(owner: Class<*>) = Logger(java.util.logging.Logger.getLogger(owner.name))
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
