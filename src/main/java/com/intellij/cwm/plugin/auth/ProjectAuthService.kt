package com.intellij.cwm.plugin.auth

import com.intellij.openapi.project.Project

/** The project's authentication service, found through [ProjectServiceLocator]. */
class ProjectAuthService(val project: Project)
