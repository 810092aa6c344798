// Stand-in for IntelliJ's icon utilities: scales an icon when it is painted.
package com.intellij.util

import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.Icon
import kotlin.math.roundToInt

object IconUtil {
  @JvmStatic
  fun scale(icon: Icon, ancestor: Component?, scale: Float): Icon = object : Icon {
    override fun getIconWidth() = (icon.iconWidth * scale).roundToInt()

    override fun getIconHeight() = (icon.iconHeight * scale).roundToInt()

    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {
      val g2 = g?.create() as? Graphics2D ?: return
      g2.translate(x, y)
      g2.scale(scale.toDouble(), scale.toDouble())
      icon.paintIcon(c, g2, 0, 0)
      g2.dispose()
    }
  }
}
