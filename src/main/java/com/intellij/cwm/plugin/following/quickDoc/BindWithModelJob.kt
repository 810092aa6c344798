/*
 * A suspend job whose only work is calling bindWithModel on the given host.
 */
package com.intellij.cwm.plugin.following.quickDoc

import kotlinx.coroutines.CoroutineScope

internal class BindWithModelJob(private val host: BackendQuickDocHost) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    host.bindWithModel()
  }
}
