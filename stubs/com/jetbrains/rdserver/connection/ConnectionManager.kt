// Stand-in for the Code With Me host's connection manager: the host's side of guests joining and leaving, with no network.
package com.jetbrains.rdserver.connection

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.transport.TransportType
import com.jetbrains.rd.platform.codeWithMe.wire.TunnelTransport
import com.jetbrains.rd.platform.codeWithMe.wire.Wire
import com.jetbrains.rd.platform.codeWithMe.wire.transport.info.TransportInfo
import com.jetbrains.rd.platform.codeWithMe.wire.user.UserToken
import com.jetbrains.rd.platform.codeWithMe.wire.user.UserWire
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** Told when a guest joins or leaves the host. */
interface GuestConnectionListener {
  fun guestConnected(session: ClientProjectSession, userName: String)

  fun guestDisconnected(session: ClientProjectSession)
}

class ConnectionManager(private val project: Project) {
  class Transport(val wire: Wire)
  class Handle(val transport: Transport)
  class ClientConnection(val installId: String)

  class Registry {
    internal val handles = ConcurrentHashMap<ClientId, Handle>()

    fun getHandle(clientId: ClientId): Handle = handles.getValue(clientId)
  }

  val registry = Registry()
  private val installIds = ConcurrentHashMap<TransportInfo, String>()
  private val listeners = CopyOnWriteArrayList<GuestConnectionListener>()
  private val guestNumbers = AtomicInteger()

  /** The address guests reach the host at, while a listener is registered. */
  @Volatile
  var address: InetSocketAddress? = null
    private set

  fun getClientConnection(info: TransportInfo) = ClientConnection(installIds.getValue(info))

  /** Hands guests to [listener] at [address] while [lifetime] lasts; when it ends, its guests are gone. */
  fun listen(lifetime: Lifetime, address: InetSocketAddress, listener: GuestConnectionListener) {
    this.address = address
    listeners += listener
    lifetime.onTermination {
      listeners -= listener
      ClientSessionsManager.getProjectSessions(project, ClientKind.GUEST).forEach { ClientSessionsManager.removeSession(it) }
    }
  }

  /** A guest joins: directly, or through the lobby's tunnel. */
  fun connectGuest(userName: String, transportType: TransportType, throughLobby: Boolean): ClientProjectSession {
    val session = ClientProjectSession(project, ClientId("Guest-${guestNumbers.incrementAndGet()}"))
    val info = TransportInfo(transportType)
    installIds[info] = UUID.randomUUID().toString()
    registry.handles[session.clientId] = Handle(Transport(UserWire(info, if (throughLobby) TunnelTransport() else null, UserToken(userName, "$userName@example.com"))))
    ClientSessionsManager.addSession(session)
    listeners.forEach { it.guestConnected(session, userName) }
    return session
  }

  fun disconnectGuest(session: ClientProjectSession) {
    listeners.forEach { it.guestDisconnected(session) }
    ClientSessionsManager.removeSession(session)
  }
}
