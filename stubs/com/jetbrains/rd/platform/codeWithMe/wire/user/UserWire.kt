// Stand-in for Code With Me's wire of a signed-in user: the user's token.
package com.jetbrains.rd.platform.codeWithMe.wire.user

import com.jetbrains.rd.platform.codeWithMe.wire.TunnelTransport
import com.jetbrains.rd.platform.codeWithMe.wire.Wire
import com.jetbrains.rd.platform.codeWithMe.wire.transport.info.TransportInfo

class UserWire(transportInfo: TransportInfo?, tunnel: TunnelTransport?, val userToken: UserToken) : Wire(transportInfo, tunnel)

class UserToken(val name: String, val subject: String?)
