// Stand-in for IntelliJ's dialog panel and combo box, over plain Swing.
package com.intellij.openapi.ui

import java.awt.Dimension
import javax.swing.JComboBox
import javax.swing.JPanel

open class DialogPanel : JPanel() {
  private var minimumWidth = 0

  fun withMinimumWidth(width: Int): DialogPanel = apply { minimumWidth = width }

  override fun getPreferredSize(): Dimension = super.getPreferredSize().apply { width = maxOf(width, minimumWidth) }
}

class ComboBox<E>(items: Array<E>) : JComboBox<E>(items)
