/*
 * Starts a session at the configured lobby. It waits for a lobby configuration that
 * LoadingStateCheck accepts and returns false if that configuration is neither Public nor
 * Enterprise. It then asks the lobby for a session and creates the session lifetime on the event
 * thread. Next it wires the connection, connector and guest listener into TurnConnectLambda and
 * connects through the relay address. Finally, back on the event thread, it raises the session
 * flag, starts the inactivity checks and copies the join link.
 */
package com.intellij.cwm.plugin.copyjoinlink

import com.intellij.cwm.plugin.common.connection.ConnectionFactory
import com.intellij.cwm.plugin.common.connection.Connector
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.cwm.plugin.session.SessionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.session.SessionHolder
import com.jetbrains.rd.platform.codeWithMe.session.SessionClient
import com.jetbrains.rd.platform.codeWithMe.transport.SocketSupplier
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/** Starts the project's session at the configured lobby. */
class ProjectSessionService(private val project: Project) {
  /** Returns whether a session was started: none is while Code With Me is disabled. */
  suspend fun startSession(): Boolean {
    val settings = ApplicationManager.getApplication().service<CodeWithMeSystemSettings>()
    // first suspends until the current or a later configuration passes LoadingStateCheck.
    val lobbyUrl = when (val configuration = settings.myCurrentConfig.first { LoadingStateCheck().check(it) }) {
      is LobbyServerConfiguration.Public -> configuration.serviceUrl
      is LobbyServerConfiguration.Enterprise -> configuration.serviceUrl
      else -> {
        // Disabled and any other configuration without a lobby URL end here, before any lobby is
        // contacted.
        logger.warn("Code With Me is disabled: no session is started")
        return false
      }
    }
    val client = SessionClient(lobbyUrl)
    // The lobby session supplies the session id, the join link and the relay address used below.
    val lobbySession = client.createSession()
    val sessionService = SessionService.getInstance(project)
    // The guest listener and the inactivity checks hang off this lifetime, so ending it ends both.
    val definition = withContext(Dispatchers.EDT) { SessionManager.getInstance(project).newSessionLifetime() }
    val connect = TurnConnectLambda(sessionService, definition, ClientSessionInfo(lobbySession.sessionId, lobbySession.joinLink),
                                    ConnectionFactory(project), ClientConnectionListener(project, definition), Connector(),
                                    Ref.ObjectRef(), SessionHolder(), lazyOf(client), Ref.ObjectRef(), SocketSupplier())
    connect(definition, lobbySession.relayAddress)
    withContext(Dispatchers.EDT) {
      UserManager.getInstance(project).sessionEnabled.set(true)
      // A child of the session lifetime, so the inactivity checks stop when the session does.
      val checkLifetime = LifetimeDefinition(definition)
      LicenseChecker.startSession(SequentialLifetimes(checkLifetime), LicenseChecker(project), checkLifetime)
      // Runs after the session flag is set and the checks have started.
      CopyJoinLinkAction.copyJoinLink(project)
    }
    return true
  }

  companion object {
    fun getProject(project: Project): ProjectSessionService = project.service()
  }
}
