package com.intellij.cwm.plugin.options

/** The enterprise authentication token, or why there is none. */
sealed class EnterpriseAuthTokenResult {
  data class Token(val token: String) : EnterpriseAuthTokenResult()
  /**
   * Nothing is stored under the token's settings key.
   */
  data object NoToken : EnterpriseAuthTokenResult()
}
