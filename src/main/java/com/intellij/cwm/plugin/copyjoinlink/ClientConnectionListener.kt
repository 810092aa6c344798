package com.intellij.cwm.plugin.copyjoinlink

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.statistics.CwmGuestsConnectionStatisticsManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.connection.GuestConnectionListener

/** Registers each guest of the session as a user while it is connected, and reports it to the statistics. */
class ClientConnectionListener(private val project: Project, private val sessionLifetime: Lifetime) : GuestConnectionListener {
  /**
   * Read and written only inside onEventThread, so both callbacks touch it from one thread.
   */
  private val userLifetimes = HashMap<ClientId, LifetimeDefinition>()

  override fun guestConnected(session: ClientProjectSession, userName: String) = onEventThread {
    // A child of the session lifetime: ending the session ends every user too.
    val userLifetime = LifetimeDefinition(sessionLifetime)
    userLifetimes[session.clientId] = userLifetime
    FollowMeManager.getInstance(project).registerUser(userLifetime, session.clientId, userName)
    val statistics = session.service<CwmGuestsConnectionStatisticsManager>()
    statistics.onGuestConnected()
    // Runs before the user ends, as termination actions run in reverse order; also when the whole session ends
    userLifetime.onTermination { statistics.onGuestDisconnected() }
  }

  override fun guestDisconnected(session: ClientProjectSession) = onEventThread {
    // A disconnect for an unknown or already removed client does nothing.
    userLifetimes.remove(session.clientId)?.terminate()
  }

  /**
   * nonModal: the action waits while a modal dialog is open.
   */
  private fun onEventThread(action: () -> Unit) = ApplicationManager.getApplication().invokeLater(action, ModalityState.nonModal())
}
