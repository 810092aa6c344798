package com.intellij.cwm.plugin.toolbar

import com.intellij.cwm.plugin.copyjoinlink.LoadingStateCheck
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import javax.swing.JButton

/** Once the configuration has loaded and Code With Me is enabled, shows [text] on the start button and enables it. */
internal class EnableStartSessionJob(private val text: String, private val button: JButton) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val settings = ApplicationManager.getApplication().service<CodeWithMeSystemSettings>()
    // first with a predicate waits for the first matching value, which may be the current one. The
    // configuration must be loaded before the enabled check.
    settings.myCurrentConfig.first { LoadingStateCheck().check(it) }
    settings.isCodeWithMeEnabled.first { it }
    // Swing state is changed on the EDT.
    withContext(Dispatchers.EDT) {
      button.text = text
      button.isEnabled = true
    }
  }
}
