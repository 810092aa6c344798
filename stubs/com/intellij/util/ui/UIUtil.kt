// Stand-in for IntelliJ's UI utilities: the colour of secondary label text.
package com.intellij.util.ui

import java.awt.Color

object UIUtil {
  /**
   * Always a fixed gray here, unlike IntelliJ, where this colour follows the current theme.
   */
  @JvmStatic
  fun getLabelInfoForeground(): Color = Color.GRAY
}
