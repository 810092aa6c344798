// Stand-in for Code With Me's usage statistics collector: records the lifecycle events it is given.
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.codeWithMe.ClientId
import com.jetbrains.codeWithMe.transport.TransportType
import java.util.concurrent.CopyOnWriteArrayList

object CodeWithMeLifecycleUsagesCollector {
  object CodeWithMeLifecycleLogger {
    /**
     * Kept in memory; the IDE's collector logs them as usage statistics events.
     */
    val events = CopyOnWriteArrayList<List<Any>>()

    fun onCwmGuestConnected(sessionId: String, clientId: ClientId, guestsCount: Int, permissions: List<String>,
                            transportType: TransportType, isUnattendedMode: Boolean) {
      events += listOf("guest.connected", sessionId, clientId, guestsCount, permissions, transportType, isUnattendedMode)
    }

    fun onCwmGuestDisconnected(sessionId: String, clientId: ClientId, guestsCount: Int, durationMinutes: Int) {
      events += listOf("guest.disconnected", sessionId, clientId, guestsCount, durationMinutes)
    }
  }
}
