// Stand-in for IntelliJ's link label: a label that calls its listener when clicked.
package com.intellij.ui.components.labels

import java.awt.Color
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JLabel

class LinkLabel<T>(text: String, icon: Icon?, listener: (LinkLabel<T>, T?) -> Unit) : JLabel(text, icon, LEADING) {
  init {
    foreground = Color(0x589DF6)
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    addMouseListener(object : MouseAdapter() {
      // Passes null as link data; the platform passes the label's data.
      override fun mouseClicked(e: MouseEvent) = listener(this@LinkLabel, null)
    })
  }
}
