package com.intellij.cwm.plugin.options

import kotlinx.coroutines.flow.FlowCollector

internal class CodeWithMeSystemSettingsClosure1x1(private val settings: CodeWithMeSystemSettings) : FlowCollector<CodeWithMeProvisionerState> {
  override suspend fun emit(enterpriseConfiguration: CodeWithMeProvisionerState) {
    when (enterpriseConfiguration) {
      is CodeWithMeProvisionerState.Disabled -> settings.myCurrentConfig.emit(LobbyServerConfiguration.Disabled)
      is CodeWithMeProvisionerState.Enterprise -> settings.myCurrentConfig.emit(
        LobbyServerConfiguration.Enterprise(enterpriseConfiguration.serviceEndpoint)
      )
      CodeWithMeProvisionerState.Loading -> settings.myCurrentConfig.emit(LobbyServerConfiguration.Loading)
      CodeWithMeProvisionerState.Public ->
        if (settings.isCodeWithMeEnabledInOs()) {
          val serviceUrl = settings.codeWithMeManualConfiguration ?: settings.codeWithMeDefaultConfiguration
          settings.myCurrentConfig.emit(LobbyServerConfiguration.Public(serviceUrl))
        }
        else settings.myCurrentConfig.emit(LobbyServerConfiguration.Disabled)
    }
  }
}
