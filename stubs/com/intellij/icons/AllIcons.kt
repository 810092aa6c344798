// Stand-in for IntelliJ's icon set: blank icons of the platform's sizes.
package com.intellij.icons

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

/**
 * Draws nothing, unlike the platform's icons.
 */
private fun blank(size: Int = 16): Icon = ImageIcon(BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB))

object AllIcons {
  object CodeWithMe {
    val CwmInvite = blank()
    val CwmPermissionView = blank()
    val CwmPermissionEdit = blank()
    val CwmPermissions = blank()
  }

  object Ide {
    val External_link_arrow = blank(12)
  }
}
