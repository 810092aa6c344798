/*
 * Exposes a configuration flow as a flow of enabled flags by routing each upstream item through
 * IsCodeWithMeEnabledCollector.
 */
package com.intellij.cwm.plugin.options

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IsCodeWithMeEnabledFlow(private val flow: Flow<LobbyServerConfiguration>, private val settings: CodeWithMeSystemSettings) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
      // Every collection of this flow starts a new collection of the upstream flow.
      flow.collect(IsCodeWithMeEnabledCollector(collector, settings))
    }
  }
