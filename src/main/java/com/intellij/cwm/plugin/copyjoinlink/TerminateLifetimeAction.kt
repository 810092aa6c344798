/*
 * Wraps a LifetimeDefinition in an IDE action with the given text, so that running the action
 * terminates that lifetime.
 */
package com.intellij.cwm.plugin.copyjoinlink

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

internal class TerminateLifetimeAction(
  val lifetimeDefinition: LifetimeDefinition,
  text: String
) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {
    lifetimeDefinition.terminate()
  }
}
