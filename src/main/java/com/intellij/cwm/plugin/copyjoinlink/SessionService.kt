/*
 * Holds the project's running session: its join link, id and session holder. connectSession stores
 * all three, registers a hook that clears them when the session lifetime ends, and only then has
 * the connector listen for guests. The retry helper runs a suspending block with growing waits
 * between failed attempts.
 */
package com.intellij.cwm.plugin.copyjoinlink

import com.intellij.cwm.plugin.common.connection.Connector
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.session.ClientEntry
import com.jetbrains.codeWithMe.session.SessionHolder
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnClient
import com.jetbrains.rd.platform.codeWithMe.session.SessionClient
import com.jetbrains.rd.platform.codeWithMe.transport.SocketSupplier
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.connection.ConnectionManager
import kotlinx.coroutines.delay
import java.net.InetSocketAddress
import java.net.URI
import kotlin.time.Duration.Companion.milliseconds

/** The running session of the project: its id, join link and lobby client. */
class SessionService {
  /**
   * Volatile so readers on other threads see the values set or cleared by connectSession.
   */
  @Volatile
  var uri: URI? = null
    private set

  @Volatile
  var sessionId: String? = null
    private set

  @Volatile
  private var sessionHolder: SessionHolder? = null

  fun getSession(): SessionHolder? = sessionHolder

  /** Records the session and has [connector] take guests at [address] while [lifetime] lasts; the session ends with [lifetimeDefinition]. */
  fun connectSession(lifetime: Lifetime, address: InetSocketAddress, lifetimeDefinition: LifetimeDefinition, sessionConfig: ClientSessionInfo,
                     connection: ConnectionManager, listener: ClientConnectionListener, connector: Connector, turnClient: TurnClient?,
                     sessionHolder: SessionHolder, client: SessionClient, socket: DatagramSocketWrapper?, socketSupplier: SocketSupplier) {
    // The holder gets a client entry for the lobby client before it is stored.
    sessionHolder.clientEntry = ClientEntry(client)
    this.sessionHolder = sessionHolder
    sessionId = sessionConfig.sessionId
    uri = sessionConfig.joinLink
    // Clears all three fields when the session ends, so readers see null afterwards.
    lifetimeDefinition.onTermination {
      uri = null
      sessionId = null
      this.sessionHolder = null
    }
    // Listening starts only after the fields are set, so the session is recorded before any guest
    // reaches the listener.
    connector.connect(lifetime, connection, address, listener)
    logger.info("Session ${sessionConfig.sessionId} started at $address")
  }

  companion object {
    fun getInstance(project: Project): SessionService = project.service()
  }
}

/** Runs [block] up to [attempts] times, waiting longer by [backoffFactor] after each failure; rethrows the last failure. */
suspend fun <T> SessionService.Companion.retry(backoffFactor: Double, attempts: Int, block: suspend () -> T): T {
  // The wait starts at 100 ms and is multiplied by backoffFactor after each failure. With factor 2
  // and 4 attempts, the waits are 100, 200 and 400 ms before the last try.
  var wait = 100.0
  // A success returns at once. Failures in these attempts are logged and swallowed. With attempts
  // of 1 or less, the loop is skipped and block runs once.
  repeat(attempts - 1) {
    try {
      return block()
    }
    catch (e: Exception) {
      logger.warn("Attempt ${it + 1} of $attempts failed: ${e.message}")
    }
    delay(wait.milliseconds)
    wait *= backoffFactor
  }
  // The last attempt runs outside the try, so its exception reaches the caller.
  return block()
}
