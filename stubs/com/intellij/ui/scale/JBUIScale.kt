// Stand-in for IntelliJ's UI scale: the sandbox draws at scale 1.
package com.intellij.ui.scale

object JBUIScale {
  @JvmStatic
  fun scale(value: Int) = value
}
