/*
 * A suspend job that waits a number of minutes taken from the checker, then checks the project's
 * users. Only if none are connected does it hand off to the checker's no-users handling. It passes
 * that handling a callback that starts a new session with the same lifetimes.
 */
package com.intellij.cwm.plugin.copyjoinlink

import com.intellij.cwm.plugin.common.users.UserManager
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class UserCheckJob(private val checker: LicenseChecker, private val userLifetime: LifetimeDefinition, private val innerLifetime: LifetimeDefinition, private val sequentialLifetimes: SequentialLifetimes) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    delay(LicenseChecker.delayMinutes(checker).toDuration(DurationUnit.MINUTES))
    // Only react when nobody is connected after the wait
    if (UserManager.getInstance(checker.project).users.isEmpty()) {
      LicenseChecker.handleNoUsers(checker, userLifetime, innerLifetime) { initSession(sequentialLifetimes, checker, innerLifetime) }
    }
  }

  /**
   * The restart callback forwards the sequential lifetimes, checker and inner lifetime to
   * startSession unchanged.
   */
  private fun initSession(lifetimes: SequentialLifetimes, checker: LicenseChecker, definition: LifetimeDefinition) {
    LicenseChecker.startSession(lifetimes, checker, definition)
  }
}
