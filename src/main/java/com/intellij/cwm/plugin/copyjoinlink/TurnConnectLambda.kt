/*
 * Holds everything needed to open a client session, so that the connection step can be called
 * later as a suspending function with a lifetime and a target address. Each call makes a fresh
 * connection from the factory. It passes that connection to SessionService.connectSession along
 * with the held configuration, listener, connector, session holder and socket supplier.
 */
package com.intellij.cwm.plugin.copyjoinlink

import com.intellij.cwm.plugin.common.connection.ConnectionFactory
import com.intellij.cwm.plugin.common.connection.Connector
import com.jetbrains.codeWithMe.session.SessionHolder
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnClient
import com.jetbrains.rd.platform.codeWithMe.session.SessionClient
import com.jetbrains.rd.platform.codeWithMe.transport.SocketSupplier
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

import java.net.InetSocketAddress

import kotlin.jvm.internal.Ref

internal class TurnConnectLambda(
  private val sessionService: SessionService,
  private val lifetimeDefinition: LifetimeDefinition,
  private val sessionConfig: ClientSessionInfo,
  private val connectionFactory: ConnectionFactory,
  private val listener: ClientConnectionListener,
  private val connector: Connector,
  private val turnClientRef: Ref.ObjectRef<TurnClient?>,
  private val sessionHolder: SessionHolder,
  private val clientLazy: Lazy<SessionClient>,
  private val socketRef: Ref.ObjectRef<DatagramSocketWrapper?>,
  private val socketSupplier: SocketSupplier
) {
  suspend operator fun invoke(lifetime: Lifetime, address: InetSocketAddress) {
    val connection = connectionFactory.createConnection()
    // The refs are read when the call runs, so the TURN client and socket are whatever they hold
    // then, possibly null. Reading clientLazy.value creates the client on the first call.
    sessionService.connectSession(
      lifetime,
      address,
      lifetimeDefinition,
      sessionConfig,
      connection,
      listener,
      connector,
      turnClientRef.element,
      sessionHolder,
      clientLazy.value,
      socketRef.element,
      socketSupplier
    )
  }

}
