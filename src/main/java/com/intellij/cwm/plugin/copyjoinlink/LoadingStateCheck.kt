/*
 * Returns true for a lobby server configuration in any state other than Loading.
 */
package com.intellij.cwm.plugin.copyjoinlink

import com.intellij.cwm.plugin.options.LobbyServerConfiguration

internal class LoadingStateCheck {
  suspend fun check(configuration: LobbyServerConfiguration): Boolean {
    return configuration !is LobbyServerConfiguration.Loading
  }
}
