package com.intellij.cwm.plugin.following.quickDoc

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/** Shows the host's quick documentation to the users that follow the host. */
class BackendQuickDocHost(private val project: Project, scope: CoroutineScope) {
  /** The quick documentation the host shows now, if any. */
  val hostDocumentation = MutableStateFlow<String?>(null)

  /** The quick documentation shown to each user. */
  val userDocumentation = ConcurrentHashMap<ClientId, String>()

  init {
    scope.launch(block = BindWithModelJob(this))
  }

  suspend fun bindWithModel() {
    // Collecting a state flow never returns, so this runs for the scope's whole life.
    hostDocumentation.collect { documentation ->
      for (follower in FollowMeManager.getInstance(project).getFollowersWithoutHost(ClientId.localId)) {
        // Followers are read anew on each change; null removes the entry, as ConcurrentHashMap
        // takes no null values.
        if (documentation == null) userDocumentation.remove(follower) else userDocumentation[follower] = documentation
      }
    }
  }
}
