// Stand-in for the IDE that hosts the plug-in: loads plugin.xml, opens a project and shows a frame whose toolbar holds the plug-in's actions.
package com.intellij.sandbox

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PluginXml
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JToolBar
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.WindowConstants

fun main() = SwingUtilities.invokeLater {
  ApplicationManager.getApplication().preloadServices()
  val project = Project("sandbox")
  project.preloadServices()
  val toolbar = JToolBar()
  for (id in PluginXml.elements("action").map { it.getAttribute("id") }) {
    val action = ActionManager.getInstance().getAction(id)!!
    val button = JButton(action.templatePresentation.text)
    // Only the project and the button are given; an IDE data context supplies many more keys.
    fun event(presentation: Presentation) = AnActionEvent.createFromDataContext("MainToolbar", presentation, DataContext {
      when (it) {
        AnActionEvent.PROJECT -> project
        AnActionEvent.CONTEXT_COMPONENT -> button
        else -> null
      }
    })
    // No update runs right before this, unlike in the IDE.
    button.addActionListener { action.actionPerformed(event(Presentation(action.templatePresentation.text))) }
    // The IDE updates toolbar actions as their state changes; the sandbox asks twice a second.
    Timer(500) {
      val presentation = Presentation(action.templatePresentation.text)
      action.update(event(presentation))
      button.isVisible = presentation.isVisible
      button.isEnabled = presentation.isEnabled
    }.start()
    toolbar.add(button)
  }
  JFrame("Sandbox IDE - ${project.name}").apply {
    defaultCloseOperation = WindowConstants.EXIT_ON_CLOSE
    add(toolbar, BorderLayout.NORTH)
    add(JLabel("Project: ${project.name}", JLabel.CENTER), BorderLayout.CENTER)
    setSize(800, 500)
    isVisible = true
  }
}
