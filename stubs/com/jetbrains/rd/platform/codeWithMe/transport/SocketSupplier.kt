// Stand-in for Code With Me's socket supplier: sockets are not rebuilt, and no member is called.
package com.jetbrains.rd.platform.codeWithMe.transport

class SocketSupplier
