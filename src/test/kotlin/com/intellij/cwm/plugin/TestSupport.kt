/*
 * Helpers for the tests: code run on the Swing event thread, polling with a 10-second limit, a
 * project with a running session, and searching the component tree.
 */
package com.intellij.cwm.plugin

import com.intellij.cwm.plugin.copyjoinlink.ProjectSessionService
import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.Container
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking

fun waitUntil(what: String, condition: () -> Boolean) {
  val end = System.currentTimeMillis() + 10_000
  // The condition runs on the event thread, so Swing state is read there; it is polled every 10
  // ms.
  while (!onEdt(condition)) {
    check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
    Thread.sleep(10)
  }
}

fun <T> onEdt(action: () -> T): T {
  var result: Result<T>? = null
  // invokeAndWait throws when called from the event thread itself, so onEdt must not be nested.
  // runCatching carries the action's exception back so the caller rethrows it.
  SwingUtilities.invokeAndWait { result = runCatching(action) }
  return result!!.getOrThrow()
}

fun startedProject(): Project = Project("test").also { project -> check(runBlocking { ProjectSessionService.getProject(project).startSession() }) }

/**
 * Depth-first: each child comes before its own descendants.
 */
fun Container.descendants(): List<Component> = components.flatMap { listOf(it) + ((it as? Container)?.descendants() ?: emptyList()) }

inline fun <reified T : Component> Container.all(): List<T> = descendants().filterIsInstance<T>()
