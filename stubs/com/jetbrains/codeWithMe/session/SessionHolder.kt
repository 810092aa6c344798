// Stand-in for the Code With Me session holder: the lobby client entry of the running session.
package com.jetbrains.codeWithMe.session

import com.jetbrains.rd.platform.codeWithMe.session.SessionClient

class SessionHolder {
  var clientEntry: ClientEntry? = null
}

class ClientEntry(val client: SessionClient)
