package com.intellij.cwm.plugin.session

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.copyjoinlink.logger
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.session.SessionTermination
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** Owns the lifetime of the project's session. */
class SessionManager(private val project: Project) {
  /**
   * Volatile so a lifetime set on one thread is seen by a call on another.
   */
  @Volatile
  private var sessionLifetime: LifetimeDefinition? = null

  /** The lifetime of a new session; a running one ends first. */
  fun newSessionLifetime(): LifetimeDefinition {
    // The old lifetime ends before the new one is stored, so at most one session lifetime is
    // alive.
    sessionLifetime?.terminate()
    return LifetimeDefinition().also { sessionLifetime = it }
  }

  /** Ends the session: its lifetime, with its state, guests and checks, and the enabled flag. */
  fun terminate(termination: SessionTermination) {
    logger.info("Session terminated: ${termination.reason}")
    sessionLifetime?.terminate()
    // Cleared so a second terminate, or a later newSessionLifetime, has nothing old to end.
    sessionLifetime = null
    UserManager.getInstance(project).sessionEnabled.set(false)
  }

  companion object {
    fun getInstance(project: Project): SessionManager = project.service()
  }
}
