package com.intellij.cwm.plugin.common.connection

import com.intellij.cwm.plugin.connection.ConnectionRegistry
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.connection.ConnectionManager

/** Gives the host's connection that a session takes guests on. */
class ConnectionFactory(private val project: Project) {
  /**
   * Each call returns the one manager the project's registry holds, not a new connection.
   */
  fun createConnection(): ConnectionManager = ConnectionRegistry.forProject(project).connectionManager
}
