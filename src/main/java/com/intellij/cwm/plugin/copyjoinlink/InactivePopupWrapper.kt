/*
 * Draws a wrapped dialog panel over a rounded gradient background. The gradient icon goes into a
 * clipped copy of the graphics context, and the panel itself then paints on the original context.
 */
package com.intellij.cwm.plugin.copyjoinlink

import com.intellij.cwm.plugin.common.icons.CwmPluginCommonIcons
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.panels.Wrapper
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.IconUtil

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.RoundRectangle2D

class InactivePopupWrapper(panel: DialogPanel?, private val radius: Int) : Wrapper(panel) {
  override fun paint(g: Graphics?) {
    // The copy keeps the clip off the caller's context. If g is null or not Graphics2D, every g2
    // step is skipped.
    val g2 = g?.create() as? Graphics2D
    g2?.clip(
      RoundRectangle2D.Double(
        bounds.x.toDouble(),
        bounds.y.toDouble(),
        (bounds.width - JBUIScale.scale(1)).toDouble(),
        (bounds.height - JBUIScale.scale(1)).toDouble(), radius.toDouble(), radius.toDouble()
      )
    )
    IconUtil.scale(
      CwmPluginCommonIcons.CodeWithMeInactivePopupGrad,
      this,
      0.9f
    ).paintIcon(this, g2, 0, 0)
    super.paint(g)
    g2?.dispose()
  }
}
