/*
 * An action that writes a true flag into the application-wide properties under the key below, then
 * terminates the lifetime it was given.
 */
package com.intellij.cwm.plugin.copyjoinlink

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class DisableAction(private val lifetime: LifetimeDefinition, text: String?) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {
    PropertiesComponent.getInstance().setValue(SETTING_KEY, true)
    // Runs after the flag is saved, so everything bound to this lifetime stops.
    lifetime.terminate()
  }

  companion object {
    const val SETTING_KEY = "codeWithMe.inactiveSessionPopup.disabled"
  }
}
