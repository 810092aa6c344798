/*
 * Adapts the shared follow-me model to the host. It registers the host as a user, with its own
 * lifetime, once the event queue gets to it. It checks threading with the application's
 * dispatch-thread assertion. When following is retargeted, it tells the host through a success
 * notification.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** The host's follow-me model: the host is a user from the start. */
class BackendFollowMeManager(private val project: Project) : FollowMeManager(LifetimeDefinition()) {
  /**
   * The host user's lifetime, kept apart from the one passed to the base class.
   */
  private val hostLifetime = LifetimeDefinition()

  init {
    // Deferred through invokeLater in the non-modal state, so the host is not yet a user right
    // after construction.
    ApplicationManager.getApplication().invokeLater({ initializeHostUser(hostLifetime) }, ModalityState.nonModal())
  }

  override fun assertIsDispatchThread() = ApplicationManager.getApplication().assertIsDispatchThread()

  override fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel) {
    // The message gets three names in order: the user who follows, the user now followed, and the
    // user of the transitive follow id.
    UserNotifications.showGreenNotification(project, CWMHostNotifications.DisplayId.FOLLOWING_RETARGETED.value,
                                            CodeWithMeBackendBundle.message("notification.following.retargeted", getUser(who).name,
                                                                            whomUser.name, getUser(transitiveFollowId).name))
  }
}
