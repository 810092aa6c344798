// Stand-in for IntelliJ's notifications: records each notification shown and logs it.
package com.intellij.notification

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationType { INFORMATION }

class Notification(val groupId: String, val content: String, val type: NotificationType) {
  var displayId: String? = null
  var project: Project? = null
    private set

  fun notify(project: Project?) {
    this.project = project
    // Only records and logs here; IntelliJ's notify displays the notification.
    shown += this
    Logger.getInstance(Notification::class.java).info("[$groupId] $content")
  }

  companion object {
    val shown = CopyOnWriteArrayList<Notification>()
  }
}
