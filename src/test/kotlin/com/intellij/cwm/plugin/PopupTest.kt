/*
 * Drives CWMHostStartSessionPopup through a full session on the event thread: start, link copy, a
 * guest joining and being followed, then stop. bottomPane summarises the pane under the buttons.
 * Its texts show the idle hint and link, and each JList stands in as "guests". guestState renders
 * the first guest row through the list's own cell renderer and reads back its text and icon.
 */
package com.intellij.cwm.plugin

import com.intellij.cwm.plugin.connection.ConnectionRegistry
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.statistics.CwmSessionStatisticsManager
import com.intellij.cwm.plugin.toolbar.*
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.components.labels.LinkLabel
import com.jetbrains.codeWithMe.transport.TransportType
import javax.swing.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PopupTest {
  private val project = Project("popup")
  /**
   * The data context answers only the project key.
   */
  private val event = AnActionEvent.createFromDataContext("", Presentation(), DataContext { if (it == AnActionEvent.PROJECT) project else null })
  private val popup = CWMHostStartSessionPopup(event, project)

  private fun bottomPane() = onEdt {
    popup.content.all<JTextArea>().map { it.text } + popup.content.all<LinkLabel<*>>().map { it.text } + popup.content.all<JList<*>>().map { "guests" }
  }

  private fun guestState() = onEdt {
    val label = popup.myUserList.cellRenderer.getListCellRendererComponent(popup.myUserList, popup.myUserList.model.getElementAt(0), 0, false, false) as JLabel
    label.text to label.icon
  }

  @Test
  fun `starts, copies the link of and stops a session`() {
    val settings = ApplicationManager.getApplication().service<CodeWithMeSystemSettings>()
    // The start button stays disabled until settings are loaded and Code With Me is enabled, so
    // the popup is shown only after that.
    waitUntil("settings loaded") { settings.isCodeWithMeEnabled.value }
    onEdt { popup.show() }
    val (start, stop) = onEdt { listOf("Start Session", "Stop Session").map { text -> popup.content.all<JButton>().single { it.text == text } } }
    waitUntil("start enabled") { start.isEnabled }
    val idle = listOf("Start a session and share its invitation link to work on this project together.", "How Code With Me works")
    assertEquals(idle, bottomPane())
    onEdt {
      // Full access is chosen before starting, so the guest who joins later shows the FULL_ACCESS
      // icon.
      popup.content.all<ComboBox<*>>().single().selectedItem = CWMHostPopupHandlerNewUI.PermissionMode.FULL_ACCESS
      start.doClick()
      assertEquals("Starting session...", start.text)
    }
    // After starting, the button reads "Link copied" on the green background, then returns to
    // "Copy Invitation Link" with the colour property cleared.
    waitUntil("link copied") { start.text == "Link copied" && start.getClientProperty("JButton.backgroundColor") == CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG }
    waitUntil("copy link") { start.text == "Copy Invitation Link" && start.getClientProperty("JButton.backgroundColor") == null }
    // With a session running, the idle text gives way to the guest list.
    assertEquals(listOf("guests"), bottomPane())

    ConnectionRegistry.forProject(project).connectionManager.connectGuest("Alice", TransportType.DIRECT, false)
    waitUntil("guest listed") { popup.myUserList.model.size == 1 }
    assertEquals("Alice" to AllIcons.CodeWithMe.CwmPermissions, guestState())
    onEdt {
      popup.myUserList.setSize(200, 100)
      // Sized so that the click at (5, 5) falls on the first row, Alice's. The click makes the
      // host follow her, as the next label shows.
      popup.myUserList.dispatchEvent(java.awt.event.MouseEvent(popup.myUserList, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false))
    }
    assertEquals("Alice (following)", guestState().first)

    onEdt { stop.doClick() }
    // Stopping brings back an enabled Start Session button and empties the list. The guest count
    // reaches zero separately, so it gets its own wait.
    waitUntil("start again") { start.text == "Start Session" && start.isEnabled && popup.myUserList.model.size == 0 }
    waitUntil("guest gone") { project.service<CwmSessionStatisticsManager>().currentGuestsCount == 0 }
    assertEquals(idle, bottomPane())
  }
}
