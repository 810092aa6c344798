// Stand-in for Code With Me's transport info of one connection.
package com.jetbrains.rd.platform.codeWithMe.wire.transport.info

import com.jetbrains.codeWithMe.transport.TransportType

class TransportInfo(val transportType: TransportType)
