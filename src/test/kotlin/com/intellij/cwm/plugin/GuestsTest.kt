/*
 * Covers following between users, how the host's quick documentation reaches followers, the auth
 * service lookup, and guest connection accounting. The first tests register Alice and Bob on the
 * event thread in a project they share. Alice's lifetime is kept so a test can end it to make her
 * leave. The last test starts its own session and connects and disconnects guests through the
 * connection manager. It polls with waitUntil because the counters, lobby reports and lifecycle
 * events update asynchronously.
 */
package com.intellij.cwm.plugin

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.auth.ProjectAuthService
import com.intellij.cwm.plugin.auth.ProjectServiceLocator
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.connection.ConnectionRegistry
import com.intellij.cwm.plugin.copyjoinlink.SessionService
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.following.quickDoc.BackendQuickDocHost
import com.intellij.cwm.plugin.statistics.CwmSessionStatisticsManager
import com.intellij.notification.Notification
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.transport.TransportType
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.Assertions.*

class GuestsTest {
  private val project = Project("guests")
  private val manager = FollowMeManager.getInstance(project)
  private val alice = ClientId("alice")
  private val bob = ClientId("bob")
  // Kept in a field so a test can terminate it; Bob's lifetime is created inline and never ended.
  private val aliceLifetime = LifetimeDefinition()

  private fun registerUsers() = onEdt {
    manager.registerUser(aliceLifetime, alice, "Alice")
    manager.registerUser(LifetimeDefinition(), bob, "Bob")
  }

  @Test
  fun `follows, retargets, unfollows and drops a leaving user`() {
    registerUsers()
    onEdt {
      // Registering an id a second time fails with an AssertionError that names the id.
      assertEquals("User is already registered: bob", assertThrows<AssertionError> { manager.registerUser(LifetimeDefinition(), bob, "Bob") }.message)
      // The host, under ClientId.localId, is already a user without being registered here.
      assertTrue(manager.users.containsKey(ClientId.localId))
      manager.registerUser(LifetimeDefinition(), ClientId("bob2"), "Bob")
      // The host, Alice, Bob and bob2 make four users in four distinct colour buckets, even though
      // two of them share the name Bob.
      assertEquals(4, manager.users.values.map { it.colorBucket }.toSet().size)
      manager.registerFollower(alice, ClientId.localId)
      // Bob follows Alice, who follows the host, so isFollowing reports Bob as following the host.
      // The notification names the host as Bob's target.
      manager.registerFollower(bob, alice)
      assertTrue(manager.isFollowing(bob, ClientId.localId))
      assertEquals("Bob now follows ${manager.getUser(ClientId.localId).name}, whom Alice follows", Notification.shown.last { it.project == project }.content)
      manager.unregisterFollower(bob)
      // Once Bob stops following, Alice is the host's only follower.
      assertEquals(listOf(alice), manager.getFollowers(ClientId.localId))
      manager.registerFollower(ClientId.localId, alice)
      manager.registerFollower(bob, alice)
      // Ending Alice's lifetime removes her. Bob, who followed her, is left following the host,
      // and the host's own following of Alice is dropped from the map.
      aliceLifetime.terminate()
      assertFalse(manager.users.containsKey(alice))
      assertEquals(mapOf(bob to ClientId.localId), manager.followers.toMap())
    }
  }

  @Test
  fun `shows the host's quick documentation to its followers`() {
    registerUsers()
    onEdt { manager.registerFollower(alice, ClientId.localId) }
    val quickDoc = project.service<BackendQuickDocHost>()
    // The host's text reaches followers asynchronously. Bob follows nobody, so he gets no entry.
    quickDoc.hostDocumentation.value = "fun main()"
    waitUntil("quick doc") { quickDoc.userDocumentation[alice] == "fun main()" }
    assertFalse(quickDoc.userDocumentation.containsKey(bob))
  }

  @Test
  fun `finds the project's auth service`() {
    // The locator returns the very instance held as the project's ProjectAuthService.
    assertSame(project.service<ProjectAuthService>(), ProjectServiceLocator.getInstance(project))
  }

  @Test
  fun `counts, registers and reports guests joining and leaving`() {
    // A project of its own with a running session, so the session id and lobby client exist.
    val project = startedProject()
    val sessionId = SessionService.getInstance(project).sessionId!!
    val lobby = SessionService.getInstance(project).getSession()!!.clientEntry!!.client
    val statistics = project.service<CwmSessionStatisticsManager>()
    val connections = ConnectionRegistry.forProject(project).connectionManager
    val direct = connections.connectGuest("Alice", TransportType.DIRECT, false)
    // Each connection adds one to the guest count and one lobby report; both arrive later, so the
    // test waits for them.
    waitUntil("Alice counted") { statistics.currentGuestsCount == 1 && lobby.reports.size == 1 }
    val tunneled = connections.connectGuest("Bob", TransportType.RELAY, true)
    waitUntil("guests counted") { statistics.currentGuestsCount == 2 && lobby.reports.size == 2 }
    assertEquals(listOf("Alice", "Bob"), UserManager.getInstance(project).users.map { it.name })
    // The lifecycle log records the connection with the session id, Alice's client id, her
    // transport and the flag she connected with.
    assertTrue(CodeWithMeLifecycleLogger.events.contains(listOf("guest.connected", sessionId, direct.clientId, 1, emptyList<String>(), TransportType.DIRECT, false)))
    assertTrue(lobby.reports.any { it.startsWith("connected RELAY") && it.contains("Bob") })

    // Set before the two disconnects whose reports are checked below for CWM_DIRECT and CWM_LOBBY.
    lobby.refusedReports = 2
    connections.disconnectGuest(direct)
    waitUntil("Alice left") { statistics.currentGuestsCount == 1 && lobby.reports.size == 3 }
    connections.disconnectGuest(tunneled)
    waitUntil("Bob left") { statistics.currentGuestsCount == 0 && lobby.reports.size == 4 }
    assertTrue(lobby.reports[2].startsWith("disconnected DIRECT") && lobby.reports[2].contains("CWM_DIRECT after"))
    assertTrue(lobby.reports[3].contains("CWM_LOBBY after"))
    assertTrue(CodeWithMeLifecycleLogger.events.contains(listOf("guest.disconnected", sessionId, tunneled.clientId, 1, 0)))
    // Once both guests leave, the user list is empty.
    assertTrue(UserManager.getInstance(project).users.isEmpty())
  }
}
