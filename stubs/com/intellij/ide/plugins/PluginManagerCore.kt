// Stand-in for IntelliJ's plugin manager: the plug-in runs as a built plug-in, not from sources.
package com.intellij.ide.plugins

object PluginManagerCore {
  /**
   * Always false; the platform reports how the IDE runs.
   */
  @JvmStatic
  fun isRunningFromSources() = false
}
