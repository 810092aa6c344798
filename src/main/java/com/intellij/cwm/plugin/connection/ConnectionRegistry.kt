package com.intellij.cwm.plugin.connection

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.connection.ConnectionManager

/** The project's connection manager, where guests join the host. */
class ConnectionRegistry(project: Project) {
  /**
   * forProject returns the project service, so all callers share this one manager.
   */
  val connectionManager = ConnectionManager(project)

  companion object {
    fun forProject(project: Project): ConnectionRegistry = project.service()
  }
}
