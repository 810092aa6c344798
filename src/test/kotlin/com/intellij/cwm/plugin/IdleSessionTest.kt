/*
 * Tests the popup that offers to stop a session no guest has joined, under the virtual time of
 * runTest. check() takes the next user lifetime and launches UserCheckJob in the test scope.
 * advanceTimeBy then moves the clock around the check's delay. onEdt {} drains the Swing queue so
 * a popup queued before that point is visible when read. After each test, reset clears the two
 * settings and ends inner, which stops every check still running.
 */
package com.intellij.cwm.plugin

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.copyjoinlink.*
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.*
import java.awt.image.BufferedImage
import javax.swing.JButton
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.*
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*

class IdleSessionTest {
  private val properties = PropertiesComponent.getInstance()
  private val project = Project("idle")
  private val checker = LicenseChecker(project)
  private val inner = LifetimeDefinition()
  // Each next() ends the previous user lifetime before handing out a new one, and all of them end
  // with inner.
  private val lifetimes = SequentialLifetimes(inner)

  private fun TestScope.check() {
    val userLifetime = lifetimes.next()
    launch { UserCheckJob(checker, userLifetime, inner, lifetimes).invoke(this) }
  }

  private fun click(text: String) = onEdt { checker.popup!!.all<JButton>().single { it.text == text }.doClick() }

  @AfterEach
  fun reset() {
    properties.setValue(DisableAction.SETTING_KEY, null)
    properties.setValue(LicenseChecker.DELAY_KEY, null)
    onEdt { inner.terminate() }
  }

  @Test
  fun `offers to stop a session no guest joined`() = runTest {
    check()
    // With 1 second still to go before 30 minutes, there is no popup. Two more seconds cross the
    // 30-minute mark and it appears.
    advanceTimeBy(30.minutes - 1.seconds)
    onEdt {}
    assertNull(checker.popup)
    advanceTimeBy(2.seconds)
    val popup = onEdt { checker.popup }!!
    // The popup offers exactly these three buttons, in this order.
    assertEquals(listOf("Stop Session", "Keep", "Do not show again"), onEdt { popup.all<JButton>().map { it.text } })
    onEdt {
      popup.setSize(400, 200)
      // Painting into an image checks that the popup renders without a screen.
      popup.paint(BufferedImage(400, 200, BufferedImage.TYPE_INT_ARGB).graphics)
    }
  }

  @Test
  fun `keeping the session checks again`() = runTest {
    // A delay of "0" shows the popup after one second of virtual time instead of thirty minutes.
    properties.setValue(LicenseChecker.DELAY_KEY, "0")
    check()
    advanceTimeBy(1.seconds)
    val first = onEdt { checker.popup }
    assertNotNull(first)
    click("Keep")
    // Keep dismisses the first popup and a later check shows a new one; the check compares
    // identity to tell them apart.
    waitUntil("next check") { checker.popup.let { it != null && it !== first } }
  }

  @Test
  fun `not showing again ends the checks`() = runTest {
    check()
    advanceTimeBy(31.minutes)
    onEdt {}
    click("Do not show again")
    // The choice is stored in settings and ends inner, which stops every check. A direct
    // handleNoUsers call afterwards still shows nothing.
    assertTrue(properties.getBoolean(DisableAction.SETTING_KEY))
    assertFalse(inner.isAlive)
    assertNull(onEdt { checker.popup })
    LicenseChecker.handleNoUsers(checker, LifetimeDefinition(), LifetimeDefinition()) {}
    assertNull(onEdt { checker.popup })
  }

  @Test
  fun `shows nothing while a guest is connected`() = runTest {
    // Alice is registered for the life of inner, so the session counts as having a guest and no
    // popup appears even after 31 minutes.
    onEdt { FollowMeManager.getInstance(project).registerUser(inner, ClientId("alice"), "Alice") }
    check()
    advanceTimeBy(31.minutes)
    assertNull(onEdt { checker.popup })
  }
}
