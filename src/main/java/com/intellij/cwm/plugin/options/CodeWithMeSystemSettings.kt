/*
 * Holds the lobby configuration as a state flow that starts at Loading. init collects the
 * enterprise provisioner state into it through LobbyServerConfigurationCollector.
 * isCodeWithMeEnabled is derived from that flow and shared eagerly in the given scope. The manual
 * lobby URL and the operating-system switch are read from the application properties on each call.
 */
package com.intellij.cwm.plugin.options

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The lobby configuration of Code With Me, fed by the provisioner state. */
class CodeWithMeSystemSettings(scope: CoroutineScope) {
  val myCurrentConfig = MutableStateFlow<LobbyServerConfiguration>(LobbyServerConfiguration.Loading)

  /**
   * Eager sharing starts collecting at once; the value stays false until IsCodeWithMeEnabledFlow
   * first emits.
   */
  val isCodeWithMeEnabled: StateFlow<Boolean> =
    IsCodeWithMeEnabledFlow(myCurrentConfig, this)
      .stateIn(scope, SharingStarted.Eagerly, false)

  /** The lobby URL set by hand, if any. */
  val codeWithMeManualConfiguration: String? get() = PropertiesComponent.getInstance().getValue(LOBBY_URL_KEY)

  val codeWithMeDefaultConfiguration = "https://code-with-me.jetbrains.com"

  /** The operating system's switch for Code With Me. */
  fun isCodeWithMeEnabledInOs() = PropertiesComponent.getInstance().getBoolean(OS_ENABLED_KEY, true)

  init {
    // Collects for as long as the given scope lives.
    scope.launch {
      ApplicationManager.getApplication().service<CodeWithMeEnterpriseConfiguration>().provisionerState
        .collect(LobbyServerConfigurationCollector(this@CodeWithMeSystemSettings))
    }
  }

  companion object {
    const val LOBBY_URL_KEY = "codeWithMe.lobbyUrl"
    const val OS_ENABLED_KEY = "codeWithMe.enabledInOs"
  }
}
