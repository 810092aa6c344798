/*
 * Posts information notifications in the Code With Me group to a project, tagging each with the
 * given display id so it can be identified.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project

object UserNotifications {
  /** Shows a notification of success. */
  fun showGreenNotification(project: Project, displayId: String, message: String) {
    Notification("Code With Me", message, NotificationType.INFORMATION).apply { this.displayId = displayId }.notify(project)
  }
}
