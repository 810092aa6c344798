// Stand-in for IntelliJ's client sessions: each guest has a project session with its own services.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class ClientKind { GUEST }

class ClientProjectSession(val project: Project, val clientId: ClientId) : ComponentManager("guest") {
  override fun argument(type: Class<*>): Any = when (type) {
    ClientProjectSession::class.java -> this
    Project::class.java -> project
    else -> super.argument(type)
  }
}

object ClientSessionsManager {
  /**
   * getProjectSessions ignores its kind here; the platform filters by it.
   */
  private val sessions = CopyOnWriteArrayList<ClientProjectSession>()

  /** Every session here is a guest's: the host's own session is not kept. */
  @JvmStatic
  fun getProjectSessions(project: Project, kind: ClientKind): List<ClientProjectSession> = sessions.filter { it.project == project }

  @JvmStatic
  fun getProjectSession(project: Project, clientId: ClientId) = sessions.firstOrNull { it.project == project && it.clientId == clientId }

  fun addSession(session: ClientProjectSession) = sessions.add(session)

  fun removeSession(session: ClientProjectSession) = sessions.remove(session)
}
