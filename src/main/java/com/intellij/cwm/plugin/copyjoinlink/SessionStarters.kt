package com.intellij.cwm.plugin.copyjoinlink

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Starts sessions off the event thread and reports back on it. */
class SessionStarter(private val scope: CoroutineScope) {
  /** Runs [start], after ending a running session when [restart]; calls [onStarted] on the event thread once a session is started. */
  fun start(project: Project, restart: Boolean, start: suspend () -> Boolean, onStarted: () -> Unit) {
    scope.launch {
      // The old session is ended on the event thread before start is called.
      if (restart) withContext(Dispatchers.EDT) { SessionTerminator.terminateSession(project) }
      // onStarted is skipped when start returns false.
      if (start()) withContext(Dispatchers.EDT) { onStarted() }
    }
  }
}

object SessionStarters {
  /**
   * An application service: one starter is shared by all projects.
   */
  val current: SessionStarter get() = ApplicationManager.getApplication().service()
}
