/*
 * Turns each lobby server configuration it receives into one Boolean that says whether the feature
 * is on, and passes it to the wrapped downstream collector.
 */
package com.intellij.cwm.plugin.options

import kotlinx.coroutines.flow.FlowCollector

class IsCodeWithMeEnabledCollector(private val collector: FlowCollector<Boolean>, private val settings: CodeWithMeSystemSettings) : FlowCollector<LobbyServerConfiguration> {

   override suspend fun emit(value: LobbyServerConfiguration) {
     // Only the Public case consults the OS-level setting; Enterprise always maps to true, while
     // Disabled and Loading map to false.
     val isCodeWithMeEnabled = when (value) {
       LobbyServerConfiguration.Disabled -> false
       is LobbyServerConfiguration.Enterprise -> true
       LobbyServerConfiguration.Loading -> false
       is LobbyServerConfiguration.Public -> settings.isCodeWithMeEnabledInOs()
     }
     collector.emit(isCodeWithMeEnabled)
    }
  }
