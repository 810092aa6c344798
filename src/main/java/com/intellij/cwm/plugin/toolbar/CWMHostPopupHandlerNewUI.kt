/*
 * The host's toolbar action opens the start-session popup for the event's project and does nothing
 * when the event has no project. PermissionMode ties three access levels to a permission set, an
 * icon and a localized label. The companion turns a shared permission model into the widest
 * matching mode and builds a combo box that both shows and rewrites the shared manager's default
 * model.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.permissions.CwmPermission
import com.intellij.cwm.plugin.permissions.CwmPermissionModel
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import java.awt.Color
import javax.swing.Icon

/** The host's Code With Me toolbar action: opens the session popup. */
class CWMHostPopupHandlerNewUI : AnAction(), DumbAware {
  /**
   * toMode keeps the last entry whose set the model contains, so entries must stay ordered from
   * narrowest to widest. For example, a model holding only EDIT_FILES matches READ_ONLY and
   * EDIT_FILES but not FULL_ACCESS, so EDIT_FILES wins. READ_ONLY's empty set matches every model,
   * so last never throws.
   */
  enum class PermissionMode(val permissions: Set<CwmPermission>, val icon: Icon, private val textKey: String) {
    READ_ONLY(emptySet(), AllIcons.CodeWithMe.CwmPermissionView, "permissions.read.only"),
    EDIT_FILES(setOf(CwmPermission.EDIT_FILES), AllIcons.CodeWithMe.CwmPermissionEdit, "permissions.edit.files"),
    FULL_ACCESS(CwmPermission.entries.toSet(), AllIcons.CodeWithMe.CwmPermissions, "permissions.full.access");

    /**
     * The combo box renders items through toString, so this is the text the user sees.
     */
    override fun toString() = CodeWithMeBackendBundle.message(textKey)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    CWMHostStartSessionPopup(e, project).show()
  }

  companion object {
    val GREEN_BUTTON_BG = Color(0x5FAD65)
    val GREEN_BUTTON_FG: Color = Color.WHITE

    /** The widest mode whose permissions the model grants. */
    fun toMode(model: CwmPermissionModel) = PermissionMode.entries.last { model.permissions.containsAll(it.permissions) }

    /** Chooses the permissions of guests yet to come. */
    fun createPermissionsCombobox(event: AnActionEvent, project: Project): ComboBox<Any> {
      val manager = CwmSharedPermissionManager.getInstance(project)
      return ComboBox(PermissionMode.entries.toTypedArray<Any>()).apply {
        selectedItem = toMode(manager.defaultModel)
        // Each selection replaces the whole default model with the chosen mode's set.
        addActionListener { manager.defaultModel = CwmPermissionModel((selectedItem as PermissionMode).permissions) }
      }
    }
  }
}
