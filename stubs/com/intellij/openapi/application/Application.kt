// Stand-in for the IntelliJ application: the application service container and the Swing event thread.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.awt.EventQueue
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext

class Application internal constructor() : ComponentManager("application") {
  /**
   * Ignores state and posts straight to Swing; IntelliJ holds the runnable until that modality
   * allows it.
   */
  fun invokeLater(runnable: Runnable, state: ModalityState) = SwingUtilities.invokeLater(runnable)

  fun assertIsDispatchThread() = check(EventQueue.isDispatchThread()) { "Access is allowed from the event dispatch thread only" }
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}

class ModalityState private constructor() {
  companion object {
    private val NON_MODAL = ModalityState()

    @JvmStatic
    fun nonModal(): ModalityState = NON_MODAL
  }
}

private object EdtDispatcher : CoroutineDispatcher() {
  override fun dispatch(context: CoroutineContext, block: Runnable) = SwingUtilities.invokeLater(block)
}

/** The Swing event dispatch thread. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = EdtDispatcher
