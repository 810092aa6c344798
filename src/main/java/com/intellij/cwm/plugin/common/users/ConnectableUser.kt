package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.Property

/** A registered user and whether it is connected now. */
class ConnectableUser(val user: RdUserModel, val connected: Property<Boolean>)

/**
 * The ClientId is rebuilt from the model's userId on each access.
 */
val RdUserModel.clientId: ClientId get() = ClientId(userId.clientIdValue)
