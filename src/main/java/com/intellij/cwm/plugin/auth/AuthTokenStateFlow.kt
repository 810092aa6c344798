package com.intellij.cwm.plugin.auth

import com.intellij.cwm.plugin.options.EnterpriseAuthTokenResult
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

// Shares the provider's auth token flow as a StateFlow in the manager's scope.
private suspend fun AuthTokenManager.authTokenStateFlow(): StateFlow<EnterpriseAuthTokenResult> {
  val authTokenFlow = authTokenProvider().authTokenFlow
  return authTokenFlow.stateIn(scope())
}
