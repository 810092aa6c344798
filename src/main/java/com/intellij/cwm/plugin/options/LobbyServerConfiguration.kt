package com.intellij.cwm.plugin.options

/** The lobby server that sessions are started at. */
sealed class LobbyServerConfiguration {
  data object Disabled : LobbyServerConfiguration()
  /**
   * The initial value of myCurrentConfig, before provisioning is read.
   */
  data object Loading : LobbyServerConfiguration()
  data class Public(val serviceUrl: String) : LobbyServerConfiguration()
  data class Enterprise(val serviceUrl: String) : LobbyServerConfiguration()
}
