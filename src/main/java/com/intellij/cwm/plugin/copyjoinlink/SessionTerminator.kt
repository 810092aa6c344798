/*
 * Asks the project's SessionManager to end its session, passing the ManualTermination reason and
 * null as the second SessionTermination argument.
 */
package com.intellij.cwm.plugin.copyjoinlink

import com.intellij.cwm.plugin.session.SessionManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.session.SessionTermination
import com.jetbrains.rd.platform.codeWithMe.session.TerminationReason

object SessionTerminator {
  fun terminateSession(project: Project) {
    SessionManager.getInstance(project)
      .terminate(SessionTermination(TerminationReason.ManualTermination, null))
  }
}
