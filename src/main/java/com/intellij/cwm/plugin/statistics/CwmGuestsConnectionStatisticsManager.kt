/*
 * Reports a guest's connection and disconnection in a Code With Me project session to two places:
 * the usage-statistics lifecycle logger and, through a SessionClient, the lobby. onGuestConnected
 * stores the session id, wire, transport info and session client in fields. It then reports in a
 * background child coroutine and notifies the project-level CwmSessionStatisticsManager.
 * onGuestDisconnected reads those fields, so it must run after onGuestConnected. Each report
 * catches any Throwable and only logs a warning, so one failing report does not stop the next
 * step.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.connection.ConnectionRegistry
import com.intellij.cwm.plugin.copyjoinlink.SessionService
import com.intellij.cwm.plugin.copyjoinlink.retry
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.toStatisticsData
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.transport.TransportType
import com.jetbrains.rd.platform.codeWithMe.session.SessionClient
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.platform.codeWithMe.util.getUserMoniker
import com.jetbrains.rd.platform.codeWithMe.wire.TunnelTransport
import com.jetbrains.rd.platform.codeWithMe.wire.Wire
import com.jetbrains.rd.platform.codeWithMe.wire.transport.info.TransportInfo
import com.jetbrains.rd.platform.codeWithMe.wire.user.UserWire
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.connection.ConnectionManager
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import kotlinx.coroutines.CoroutineScope

/**
 * One instance per guest ClientProjectSession; coroutineScope is the parent for the background
 * reporting jobs.
 */
internal class CwmGuestsConnectionStatisticsManager(
  private val projectSession: ClientProjectSession, private val coroutineScope: CoroutineScope) : LifetimedService()
{
  companion object {
    private val logger = logger<CwmGuestsConnectionStatisticsManager>()
  }

  /**
   * Set only by onGuestConnected; onGuestDisconnected dereferences it with !!, so it must be
   * non-null by then.
   */
  private var wire: Wire? = null
  /**
   * Captured at connect time and read later by the FUS connect report (with !!) and by the lobby
   * disconnect report.
   */
  var lastTransportInfo: TransportInfo? = null

  private var sessionId: String? = null

  private var sessionClient: SessionClient? = null
  /**
   * Starts at construction time but is reset inside the connect coroutine after both connect
   * reports finish, so the reported duration is measured from that reset.
   */
  private var guestConnectedTimestamp = System.currentTimeMillis()

  fun onGuestConnected() {
    val connectionManager = ConnectionRegistry.forProject(projectSession.project).connectionManager
    val handle = connectionManager.registry.getHandle(projectSession.clientId)

    val service = SessionService.getInstance(projectSession.project)
    sessionId = service.sessionId

    wire = handle.transport.wire
    lastTransportInfo = wire?.transportInfo
    val clientEntry = service.getSession()?.clientEntry
    sessionClient = clientEntry?.client
    // The missing client is logged as an error only outside a from-sources run; the lobby reports
    // later return early when it is null.
    if (sessionClient == null && !PluginManagerCore.isRunningFromSources()) {
      logger.error("Client is null")
    }

    // Order inside the job: FUS report, lobby report, timestamp reset, then the manager's
    // guestConnected; the caller is not blocked by any of it.
    coroutineScope.launchChildBackground {
      reportGuestConnectedFus()
      reportGuestConnectedLobby(connectionManager)

      guestConnectedTimestamp = System.currentTimeMillis()
      projectSession.project.service<CwmSessionStatisticsManager>().guestConnected()
    }
  }

  fun onGuestDisconnected() {
    val connectionManager = ConnectionRegistry.forProject(projectSession.project).connectionManager
    // The reason comes from the wire's current state: a TunnelTransport state gives "CWM_LOBBY",
    // anything else "CWM_DIRECT".
    val disconnectReason = if (wire!!.state.value is TunnelTransport) "CWM_LOBBY" else "CWM_DIRECT"
    // Duration, guest count and user are read synchronously, so they reflect the moment of the
    // call rather than when the coroutine runs.
    val clientConnectionDurationInMillis = System.currentTimeMillis() - guestConnectedTimestamp
    val currentGuests = projectSession.project.service<CwmSessionStatisticsManager>().currentGuestsCount
    val user: RdUserModel = FollowMeManager.getInstance(projectSession.project).getUser(projectSession.clientId)
    // Local copy allows a smart cast; when it is null nothing is reported and the manager's
    // guestDisconnected is not called either.
    val sessionId: String? = this.sessionId
    if (sessionId == null) {
      logger.error("SessionService.SESSION_ID_KEY is null, can't report disconnection")
      return
    }

    coroutineScope.launchChildBackground {
      reportGuestDisconnectedLobby(connectionManager, clientConnectionDurationInMillis, disconnectReason)
      reportGuestDisconnectedFus(clientConnectionDurationInMillis, currentGuests, user, sessionId)
      projectSession.project.service<CwmSessionStatisticsManager>().guestDisconnected()
    }
  }

  private suspend fun reportGuestDisconnectedLobby(connectionManager: ConnectionManager,
                                                   clientConnectionDurationInMillis: Long,
                                                   disconnectReason: String) {
    try {
      // Uses the transport info captured at connect rather than reading the wire again, unlike the
      // connect path.
      val transportInfo = lastTransportInfo
      if (transportInfo == null) {
        logger.error("transport info was null!")
        return
      }

      // Moniker and subject are only available when the wire is a UserWire; otherwise both are
      // passed on as null.
      val token = (wire as? UserWire)?.userToken
      val connectedClientMoniker = token?.getUserMoniker()
      val connectedUserSubject = token?.subject
      // The install id is looked up from the connection manager by transport info; an exception
      // here lands in the catch below.
      val clientAnonymizedInstallId = connectionManager.getClientConnection(transportInfo).installId
      val transportType = transportInfo.transportType

      onClientDisconnectedLobby(transportType, clientAnonymizedInstallId, clientConnectionDurationInMillis,
                                connectedClientMoniker, disconnectReason, connectedUserSubject)
    }
    catch (t: Throwable) {
      logger.warn("Failed to report guest disconnection to the lobby. ${t.message}", t)
    }
  }

  private suspend fun reportGuestConnectedLobby(connectionManager: ConnectionManager) {
    try {
      // Re-reads the handle from the registry at report time instead of using the stored wire
      // field.
      val guestWire = connectionManager.registry.getHandle(projectSession.clientId).transport.wire
      val transportInfo = guestWire.transportInfo
      if (transportInfo == null) {
        logger.error("transport info was null!")
        return
      }

      val token = (guestWire as? UserWire)?.userToken
      val connectedClientMoniker = token?.getUserMoniker()
      val connectedUserSubject = token?.subject
      val clientAnonymizedInstallId = connectionManager.getClientConnection(transportInfo).installId
      val transportType = transportInfo.transportType

      onClientConnectedLobby(transportType, clientAnonymizedInstallId, connectedClientMoniker, connectedUserSubject)
    }
    catch (t: Throwable) {
      logger.warn("Failed to report guest connection to the lobby. ${t.message}", t)
    }
  }

  private fun reportGuestConnectedFus() {
    try {
      // Counts the project's GUEST sessions as they exist when this report runs.
      val guestsCount = ClientSessionsManager.getProjectSessions(projectSession.project, ClientKind.GUEST).size
      val guestPermissions = CwmSharedPermissionManager.getInstance(projectSession.project)
        .getClientPermissionModel(projectSession)
        .toStatisticsData()
      // The !! on sessionId and lastTransportInfo throws when either is null; that exception is
      // caught below and logged as a warning.
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestConnected(
        SessionService.getInstance(projectSession.project).sessionId!!,
        projectSession.clientId,
        guestsCount,
        guestPermissions,
        lastTransportInfo!!.transportType,
        UnattendedHostManager.getInstance().isUnattendedMode
      )
    }
    catch (t: Throwable) {
      logger.warn("FUS CwmLifecycle. Failed to report guest connection. ${t.message}", t)
    }
  }

  private fun reportGuestDisconnectedFus(clientConnectionDurationInMillis: Long, currentGuests: Int, user: RdUserModel, sessionId: String) {
    try {
      // Integer division truncates. For example, 119999 ms gives 119 s, which gives 1 minute, and
      // anything under 60000 ms reports 0.
      val clientConnectionDurationInMinutes = (clientConnectionDurationInMillis / 1000 / 60).toInt()

      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestDisconnected(sessionId,
                                                                                          ClientId(user.userId.clientIdValue),
                                                                                          currentGuests,
                                                                                          clientConnectionDurationInMinutes)
    }
    catch (t: Throwable) {
      logger.warn("FUS CwmLifecycle. Failed to report guest disconnection. ${t.message}", t)
    }
  }

  private suspend fun onClientConnectedLobby(transportType: TransportType,
                                             clientAnonymizedInstallId: String,
                                             connectedClientMoniker: String?,
                                             connectedUserSubject: String?) {
    // Returns without reporting when no session client was captured at connect, and logs an error
    // outside a from-sources run.
    if (sessionClient == null) {
      if (!PluginManagerCore.isRunningFromSources()) {
        logger.error("Client is null")
      }
      return
    }

    // The lobby call is wrapped in SessionService.retry with arguments 2.0 and 3; anything that
    // still escapes is caught by reportGuestConnectedLobby.
    SessionService.retry(2.0, 3) {
      sessionClient!!.onClientConnectedLobby(transportType, clientAnonymizedInstallId, connectedClientMoniker, connectedUserSubject)
    }
  }

  private suspend fun onClientDisconnectedLobby(transportType: TransportType,
                                                clientAnonymizedInstallId: String,
                                                clientConnectionDurationInMillis: Long,
                                                disconnectedClientMoniker: String?,
                                                disconnectReason: String,
                                                disconnectedUserSubject: String?) {
    if (sessionClient == null) {
      if (!PluginManagerCore.isRunningFromSources()) {
        logger.error("Client is null")
      }
      return
    }

    // Same guard and retry wrapper as the connect path; failures are caught by
    // reportGuestDisconnectedLobby.
    SessionService.retry(2.0, 3) {
      // The argument order differs from this method's parameters: duration and reason come before
      // the install id and moniker.
      sessionClient!!.onClientDisconnectedLobby(transportType, clientConnectionDurationInMillis, disconnectReason,
                                                clientAnonymizedInstallId, disconnectedClientMoniker, disconnectedUserSubject)
    }
  }
}
