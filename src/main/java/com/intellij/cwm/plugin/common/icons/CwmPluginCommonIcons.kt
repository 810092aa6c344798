/*
 * Holds the shared icons, each loaded from a class-path image resource when the object is first
 * used.
 */
package com.intellij.cwm.plugin.common.icons

import javax.swing.Icon
import javax.swing.ImageIcon

object CwmPluginCommonIcons {
  /** Placeholder art: a blank image. */
  val CodeWithMeInactivePopupGrad: Icon = ImageIcon(CwmPluginCommonIcons::class.java.getResource("/icons/codeWithMeInactivePopupGrad.png"))
}
