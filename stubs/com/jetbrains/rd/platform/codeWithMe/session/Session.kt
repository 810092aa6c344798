// Stand-in for the Code With Me lobby client: issues session ids and join links under its lobby URL and records the host's reports, with no network.
package com.jetbrains.rd.platform.codeWithMe.session

import com.jetbrains.codeWithMe.transport.TransportType
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class SessionClient(val lobbyUrl: String) {
  val reports = CopyOnWriteArrayList<String>()

  /** How many of the next reports the lobby refuses, as in an outage. */
  @Volatile
  var refusedReports = 0

  fun createSession(): Session {
    val sessionId = UUID.randomUUID().toString()
    return Session(sessionId, URI("${lobbyUrl.trimEnd('/')}/$sessionId"), InetSocketAddress.createUnresolved(URI(lobbyUrl).host, 443))
  }

  fun onClientConnectedLobby(transportType: TransportType, installId: String, moniker: String?, subject: String?) =
    report("connected $transportType $installId $moniker $subject")

  fun onClientDisconnectedLobby(transportType: TransportType, durationMillis: Long, reason: String, installId: String,
                                moniker: String?, subject: String?) =
    report("disconnected $transportType $installId $moniker $subject $reason after $durationMillis ms")

  private fun report(line: String) {
    synchronized(this) { if (refusedReports > 0) refusedReports-- else null }?.let { throw IOException("The lobby refused: $line") }
    reports += line
  }

  class Session(val sessionId: String, val joinLink: URI, val relayAddress: InetSocketAddress)
}

enum class TerminationReason { ManualTermination }

class SessionTermination(val reason: TerminationReason, val details: String?)
