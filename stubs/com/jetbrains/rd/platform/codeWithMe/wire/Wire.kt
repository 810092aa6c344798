// Stand-in for Code With Me's protocol wire: its transport info, and its state, a tunnel when the guest comes through the lobby.
package com.jetbrains.rd.platform.codeWithMe.wire

import com.jetbrains.rd.platform.codeWithMe.wire.transport.info.TransportInfo
import com.jetbrains.rd.util.reactive.Property

open class Wire(val transportInfo: TransportInfo?, tunnel: TunnelTransport?) {
  val state = Property<Any?>(tunnel)
}

class TunnelTransport
