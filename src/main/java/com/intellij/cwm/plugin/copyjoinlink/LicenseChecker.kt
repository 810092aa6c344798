/*
 * Runs repeated inactivity checks for a session. startSession takes the next lifetime from a
 * SequentialLifetimes and launches UserCheckJob in it. handleNoUsers builds, on the event thread,
 * a popup with stop, keep and disable buttons, records it in popup and shows it in a window. When
 * the popup's user lifetime ends, the popup reference is cleared and restart runs while the
 * overall check lifetime is alive, so each popup closing leads to the next check.
 */
package com.intellij.cwm.plugin.copyjoinlink

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.toolbar.showInWindow
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.threading.coroutines.launch

/** Watches a running session: when no guest has come after a while, offers to stop it. */
class LicenseChecker(val project: Project) {
  /** The inactive-session popup shown now, if any. */
  @Volatile
  var popup: InactivePopupWrapper? = null
    private set

  companion object {
    const val DELAY_KEY = "codeWithMe.inactiveSession.minutes"

    /**
     * Reads the wait in minutes from the application properties, defaulting to 30 when the key is
     * unset.
     */
    fun delayMinutes(checker: LicenseChecker): Int = PropertiesComponent.getInstance().getInt(DELAY_KEY, 30)

    /** Starts the next check, in the next of [lifetimes]; [definition] is the lifetime of all the checks. */
    fun startSession(lifetimes: SequentialLifetimes, checker: LicenseChecker, definition: LifetimeDefinition) {
      // next() ends the lifetime it handed out before, so a new check replaces the previous one
      // rather than running beside it.
      val userLifetime = lifetimes.next()
      userLifetime.launch(action = UserCheckJob(checker, userLifetime, definition, lifetimes))
    }

    /** Shows the inactive-session popup, unless it is not to be shown again; keeping the session [restart]s the check. */
    fun handleNoUsers(checker: LicenseChecker, userLifetime: LifetimeDefinition, innerLifetime: LifetimeDefinition, restart: () -> Unit) {
      // When this setting is true, no popup is shown and no restart hook is registered, so nothing
      // here schedules another check.
      if (PropertiesComponent.getInstance().getBoolean(DisableAction.SETTING_KEY)) return
      ApplicationManager.getApplication().invokeLater({
        // The check may end while this call waits in the queue; in that case nothing is shown.
        if (!userLifetime.isAlive) return@invokeLater
        val stop = object : AnAction(CodeWithMeBackendBundle.message("inactive.popup.stop")) {
          override fun actionPerformed(e: AnActionEvent) = SessionTerminator.terminateSession(checker.project)
        }
        val actions = listOf(stop, TerminateLifetimeAction(userLifetime, CodeWithMeBackendBundle.message("inactive.popup.keep")),
                             DisableAction(innerLifetime, CodeWithMeBackendBundle.message("inactive.popup.disable")))
        // The event answers only the project key; any other data key gives null.
        val event = AnActionEvent.createFromDataContext("InactiveSessionPopup", Presentation(),
                                                        DataContext { if (it == AnActionEvent.PROJECT) checker.project else null })
        val content = panel {
          row { text(CodeWithMeBackendBundle.message("inactive.popup.text", delayMinutes(checker)), 40) }
          // Each button runs its action directly with the event built above; the template text is
          // set in every constructor used here.
          row { actions.forEach { action -> button(action.templatePresentation.text!!) { action.actionPerformed(event) } } }
        }.apply { isOpaque = false }
        val wrapper = InactivePopupWrapper(content, 12)
        // Published so other code can reach the open popup.
        checker.popup = wrapper
        userLifetime.onTermination {
          // Cleared only if no newer popup has replaced this one.
          if (checker.popup === wrapper) checker.popup = null
          // Restarts only while the check lifetime lives, so when the session ends the popup
          // closes without scheduling another check.
          if (innerLifetime.isAlive) restart()
        }
        // Focus loss also ends userLifetime through showInWindow, which likewise leads to a
        // restart.
        showInWindow(wrapper, null, userLifetime)
      }, ModalityState.nonModal())
    }
  }
}
