// Stand-in for IntelliJ's wrapper panel: a panel holding one content component.
package com.intellij.ui.components.panels

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

open class Wrapper(content: JComponent? = null) : JPanel(BorderLayout()) {
  init {
    setContent(content)
  }

  fun setContent(content: JComponent?) {
    removeAll()
    if (content != null) add(content)
    revalidate()
    repaint()
  }
}
