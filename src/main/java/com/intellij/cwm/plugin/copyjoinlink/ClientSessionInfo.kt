package com.intellij.cwm.plugin.copyjoinlink

import java.net.URI

/** A session the lobby issued: its id and the link guests join by. */
data class ClientSessionInfo(val sessionId: String, val joinLink: URI)
