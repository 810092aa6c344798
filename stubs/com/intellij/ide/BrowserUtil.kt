// Stand-in for IntelliJ's browser launcher: logs the URL it is asked to open.
package com.intellij.ide

import com.intellij.openapi.diagnostic.Logger

object BrowserUtil {
  /**
   * Only logs; the platform's BrowserUtil opens the URL.
   */
  fun browse(url: String) = Logger.getInstance(BrowserUtil::class.java).info("Open in browser: $url")
}
