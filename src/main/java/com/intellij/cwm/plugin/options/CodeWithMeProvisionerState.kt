package com.intellij.cwm.plugin.options

/** What the provisioning of this IDE says about Code With Me. */
sealed class CodeWithMeProvisionerState {
  data object Disabled : CodeWithMeProvisionerState()
  /**
   * Maps to LobbyServerConfiguration.Loading.
   */
  data object Loading : CodeWithMeProvisionerState()
  data object Public : CodeWithMeProvisionerState()
  data class Enterprise(val serviceEndpoint: String) : CodeWithMeProvisionerState()
}
