package com.intellij.cwm.plugin.common.connection

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.connection.ConnectionManager
import com.jetbrains.rdserver.connection.GuestConnectionListener
import java.net.InetSocketAddress

/** Joins a connection at an address, handing its guests to a listener while the lifetime lasts. */
class Connector {
  /**
   * Passes address and listener straight to listen; the lifetime bounds how long guests are taken.
   */
  fun connect(lifetime: Lifetime, connection: ConnectionManager, address: InetSocketAddress, listener: GuestConnectionListener) =
    connection.listen(lifetime, address, listener)
}
