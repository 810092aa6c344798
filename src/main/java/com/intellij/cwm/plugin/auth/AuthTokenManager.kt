/*
 * Gives callers one token provider whose flow reads the enterprise token from the application
 * properties and emits NoToken when the key is unset, or Token with its value otherwise; the
 * manager also hands back the scope it was built with.
 */
package com.intellij.cwm.plugin.auth

import com.intellij.cwm.plugin.options.EnterpriseAuthTokenResult
import com.intellij.ide.util.PropertiesComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Provides the enterprise authentication token kept in the settings. */
class AuthTokenManager(private val scope: CoroutineScope) {
  class AuthTokenProvider(val authTokenFlow: Flow<EnterpriseAuthTokenResult>)

  private val provider = AuthTokenProvider(flow {
    /**
     * The flow is cold, so this lookup runs each time the flow is collected, not when the manager
     * is built; a token saved later is still seen.
     */
    val token = PropertiesComponent.getInstance().getValue(TOKEN_KEY)
    emit(if (token == null) EnterpriseAuthTokenResult.NoToken else EnterpriseAuthTokenResult.Token(token))
  })

  fun authTokenProvider() = provider

  fun scope() = scope

  companion object {
    const val TOKEN_KEY = "codeWithMe.enterprise.authToken"
  }
}
