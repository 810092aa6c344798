/*
 * Turns each provisioner state into a lobby server configuration and emits exactly one into the
 * settings' myCurrentConfig. Enterprise keeps its service endpoint. Public becomes a Public
 * configuration only when the OS-level switch allows it.
 */
package com.intellij.cwm.plugin.options

import kotlinx.coroutines.flow.FlowCollector

internal class LobbyServerConfigurationCollector(private val settings: CodeWithMeSystemSettings) : FlowCollector<CodeWithMeProvisionerState> {
  override suspend fun emit(provisionerState: CodeWithMeProvisionerState) {
    when (provisionerState) {
      is CodeWithMeProvisionerState.Disabled -> settings.myCurrentConfig.emit(LobbyServerConfiguration.Disabled)
      is CodeWithMeProvisionerState.Enterprise -> settings.myCurrentConfig.emit(
        LobbyServerConfiguration.Enterprise(provisionerState.serviceEndpoint)
      )
      CodeWithMeProvisionerState.Loading -> settings.myCurrentConfig.emit(LobbyServerConfiguration.Loading)
      // A public provisioner with the OS-level setting off yields Disabled rather than Public.
      CodeWithMeProvisionerState.Public ->
        if (settings.isCodeWithMeEnabledInOs()) {
          // A non-null manual configuration takes priority; when it is null, the default
          // configuration is used.
          val serviceUrl = settings.codeWithMeManualConfiguration ?: settings.codeWithMeDefaultConfiguration
          settings.myCurrentConfig.emit(LobbyServerConfiguration.Public(serviceUrl))
        }
        else settings.myCurrentConfig.emit(LobbyServerConfiguration.Disabled)
    }
  }
}
