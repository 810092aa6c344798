// Stand-in for IntelliJ's UI helpers: a progress icon, and the licensing facade, which holds no licence.
package com.intellij.ui

import java.awt.BasicStroke
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.Icon

class SpinningProgressIcon : Icon {
  override fun getIconWidth() = 16

  override fun getIconHeight() = 16

  /**
   * One still arc; the platform's icon spins.
   */
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    (g as Graphics2D).stroke = BasicStroke(2f)
    g.drawArc(x + 2, y + 2, 12, 12, 90, 270)
  }
}

/** The IDE's licence source. This stand-in holds no licence: there is never a confirmation stamp. */
class LicensingFacade private constructor() {
  fun getConfirmationStamp(productCode: String): String? = null

  companion object {
    @JvmStatic
    fun getInstance(): LicensingFacade = LicensingFacade()
  }
}
