// Stand-in for the Kotlin UI DSL: a panel of rows of cells, laid out with plain Swing GridBagLayouts.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextArea

sealed interface Align {
  private object Both : Align

  companion object {
    val FILL: Align = Both
  }
}

enum class AlignX : Align { LEFT, FILL }

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().apply {
  layout = GridBagLayout()
  Panel(this).init()
}

class Panel internal constructor(private val container: JPanel) {
  /**
   * Each row lays out its own cells, so unlike the Kotlin UI DSL their columns do not line up
   * across rows.
   */
  fun row(init: Row.() -> Unit): Row {
    val row = Row()
    container.add(row.component, GridBagConstraints().apply {
      gridx = 0
      fill = GridBagConstraints.HORIZONTAL
      weightx = 1.0
    })
    row.init()
    return row
  }
}

class Row internal constructor() {
  internal val component = JPanel(GridBagLayout()).apply { isOpaque = false }

  fun <T : JComponent> cell(component: T): Cell<T> = Cell(component, this.component)

  fun button(text: String, actionListener: (ActionEvent) -> Unit): Cell<JButton> = cell(JButton(text).apply { addActionListener(actionListener) })

  /** Text wrapped at [maxLineLength] columns. */
  fun text(text: String, maxLineLength: Int): Cell<JTextArea> = cell(JTextArea(text).apply {
    columns = maxLineLength
    lineWrap = true
    wrapStyleWord = true
    isEditable = false
    isOpaque = false
  })
}

class Cell<T : JComponent> internal constructor(val component: T, private val row: JPanel) {
  private val constraints = GridBagConstraints().apply {
    gridx = row.componentCount
    anchor = GridBagConstraints.WEST
  }

  init {
    row.add(component, constraints)
  }

  private fun update() = (row.layout as GridBagLayout).setConstraints(component, constraints)

  fun align(align: Align): Cell<T> {
    constraints.fill = when (align) {
      AlignX.LEFT -> GridBagConstraints.NONE
      AlignX.FILL -> GridBagConstraints.HORIZONTAL
      else -> GridBagConstraints.BOTH
    }
    constraints.weightx = if (align == AlignX.LEFT) 0.0 else 1.0
    update()
    return this
  }

  fun customize(gaps: UnscaledGaps): Cell<T> {
    constraints.insets = Insets(gaps.top, gaps.left, gaps.bottom, gaps.right)
    update()
    return this
  }

  fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }

  fun visibleIf(predicate: AtomicBooleanProperty): Cell<T> {
    component.isVisible = predicate.get()
    predicate.afterChange { component.isVisible = it }
    return this
  }
}
