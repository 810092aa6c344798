/*
 * Copies a session's join URI to the system clipboard as plain text and confirms it with a green
 * notification. update shows and enables the action only when the project's SessionService reports
 * a uri. actionPerformed calls copyJoinLink and then shows the notification, whose text comes from
 * the bundle key held in messageKey.
 */
package com.intellij.cwm.plugin.copyjoinlink

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import java.awt.datatransfer.StringSelection

class CopyJoinLinkAction : AnAction(), DumbAware {
  companion object {
    /**
     * Decoded once, when the companion object is initialized, and then used as the bundle key for
     * the notification text.
     */
    private val messageKey: String = decode("tvZ'go\u0016{mG!o(\u0019swE`bi\u0005s|J")

    fun copyJoinLink(project: Project) {
      // With no uri there is nothing to copy, so the clipboard is left unchanged.
      val uri = SessionService.getInstance(project).uri ?: return
      CopyPasteManager.getInstance().setContents(StringSelection(uri.toString()))
    }

    // XOR-decodes an embedded string with a repeating seven-value key.
    private fun decode(encoded: String): String {
      val chars = encoded.toCharArray()
      for (i in chars.indices) {
        val key = when (i % 7) {
          0 -> 53
          1 -> 54
          2 -> 1
          3 -> 97
          4 -> 46
          5 -> 41
          else -> 90
        }
        // Position i uses key value i % 7, so index 7 reuses the value for index 0, and running
        // the same step again restores the input.
        chars[i] = (chars[i].code xor (47 xor key)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * BGT runs update on a background thread instead of the event dispatch thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // A missing project and a null uri both hide and disable the action.
    e.presentation.isEnabledAndVisible = e.project?.let { SessionService.getInstance(it).uri } != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    copyJoinLink(project)

    UserNotifications.showGreenNotification(
      project,
      CWMHostNotifications.DisplayId.COPY_JOIN_LINK_COPIED.value,
      CodeWithMeBackendBundle.message(messageKey)
    )
  }
}
