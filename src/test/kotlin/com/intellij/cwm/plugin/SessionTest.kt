/*
 * Covers how settings become a lobby configuration, the full run of a session, refusal to start
 * while disabled, and SessionService.retry. configuration() builds a fresh
 * CodeWithMeSystemSettings on its own scope with one property set. It reads the first loaded
 * configuration and the enabled flag, then cancels the scope and clears the property. The session
 * test starts a project, checks the URI, lobby and clipboard, copies the link again through the
 * action, and then terminates the session.
 */
package com.intellij.cwm.plugin

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.copyjoinlink.*
import com.intellij.cwm.plugin.options.*
import com.intellij.ide.util.PropertiesComponent
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import java.awt.datatransfer.DataFlavor
import java.io.IOException
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.Assertions.*

class SessionTest {
  /** The configuration and enabled flag of settings made with [key] set to [value]. */
  private fun configuration(key: String = "", value: String = ""): Pair<LobbyServerConfiguration, Boolean> = runBlocking {
    PropertiesComponent.getInstance().setValue(key, value)
    val scope = CoroutineScope(Dispatchers.Default)
    val settings = CodeWithMeSystemSettings(scope)
    // Waits up to 5 seconds for the first configuration past Loading.
    val configuration = withTimeout(5_000) { settings.myCurrentConfig.first { it != LobbyServerConfiguration.Loading } }
    // The flag counts as enabled only if it turns true within 1 second; otherwise it is false.
    val enabled = withTimeoutOrNull(1_000) { settings.isCodeWithMeEnabled.first { it } } ?: false
    // Cancelling stops this settings object's coroutines. Clearing the key keeps the value from
    // leaking into later tests, since the properties store is a single shared instance.
    scope.cancel()
    PropertiesComponent.getInstance().setValue(key, null)
    configuration to enabled
  }

  @Test
  fun `maps each provisioner state to a lobby configuration`() {
    // With nothing set the lobby is public. An endpoint makes it Enterprise. The disabled key, or
    // the OS flag set to false, gives Disabled and leaves Code With Me off.
    assertEquals(LobbyServerConfiguration.Public("https://lobby.localhost") to true, configuration())
    assertEquals(LobbyServerConfiguration.Enterprise("https://cwm.localhost") to true,
                 configuration(CodeWithMeEnterpriseConfiguration.ENDPOINT_KEY, "https://cwm.localhost"))
    assertEquals(LobbyServerConfiguration.Disabled to false, configuration(CodeWithMeEnterpriseConfiguration.DISABLED_KEY, "true"))
    assertEquals(LobbyServerConfiguration.Disabled to false, configuration(CodeWithMeSystemSettings.OS_ENABLED_KEY, "false"))
  }

  // Runs update first and performs the action only when update leaves it enabled and visible. The
  // presentation is returned so callers can check that availability.
  private fun copyLink(project: Project): Presentation {
    val action = ActionManager.getInstance().getAction("CodeWithMe.CopyJoinLink") as CopyJoinLinkAction
    val event = AnActionEvent.createFromDataContext("", Presentation(), DataContext { if (it == AnActionEvent.PROJECT) project else null })
    action.update(event)
    if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
    return event.presentation
  }

  @Test
  fun `starts, copies the link of and stops a session`() {
    val project = startedProject()
    val service = SessionService.getInstance(project)
    val uri = service.uri.toString()
    // The invitation URI is on the public lobby and ends with the session id. Starting the session
    // already put it on the clipboard.
    assertTrue(uri.startsWith("https://lobby.localhost/") && uri.endsWith(service.sessionId!!))
    assertEquals("https://lobby.localhost", service.getSession()!!.clientEntry!!.client.lobbyUrl)
    assertTrue(UserManager.getInstance(project).sessionEnabled.value)
    assertEquals(uri, CopyPasteManager.getInstance().getContents<String>(DataFlavor.stringFlavor))

    // The clipboard is emptied so the next check shows the action copied the link again.
    CopyPasteManager.getInstance().setContents(java.awt.datatransfer.StringSelection(""))
    assertTrue(copyLink(project).isEnabledAndVisible)
    assertEquals(uri, CopyPasteManager.getInstance().getContents<String>(DataFlavor.stringFlavor))
    assertEquals("Invitation link copied to the clipboard", Notification.shown.last { it.project == project }.content)

    // Terminating clears the URI, session id and session, and turns off the enabled flag, so the
    // copy action is no longer available.
    onEdt { SessionTerminator.terminateSession(project) }
    assertNull(service.uri)
    assertNull(service.sessionId)
    assertNull(service.getSession())
    assertFalse(UserManager.getInstance(project).sessionEnabled.value)
    assertFalse(copyLink(project).isEnabledAndVisible)
  }

  @Test
  fun `starts no session while Code With Me is disabled`() = runBlocking {
    val settings = ApplicationManager.getApplication().service<CodeWithMeSystemSettings>()
    val project = Project("disabled")
    settings.myCurrentConfig.first { it != LobbyServerConfiguration.Loading }
    // The application settings are shared by all tests, so Public is emitted again in finally
    // whatever the assertions do.
    LobbyServerConfigurationCollector(settings).emit(CodeWithMeProvisionerState.Disabled)
    try {
      assertFalse(ProjectSessionService.getProject(project).startSession())
      assertNull(SessionService.getInstance(project).uri)
    }
    finally {
      LobbyServerConfigurationCollector(settings).emit(CodeWithMeProvisionerState.Public)
    }
  }

  @Test
  fun `retries a failing block`() = runTest {
    var calls = 0
    // Three attempts: the first two throw and the third returns calls, which is then 3.
    assertEquals(3, SessionService.retry(2.0, 3) { if (++calls < 3) throw IOException("down") else calls })
    calls = 0
    assertThrows<IOException> { SessionService.retry(2.0, 3) { calls++; throw IOException("down") } }
    // When every attempt throws, the last exception is rethrown after exactly three calls.
    assertEquals(3, calls)
  }
}
