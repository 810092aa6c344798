// Stand-in for Code With Me's UDP socket wrapper: sockets are not rebuilt, and no member is called.
package com.jetbrains.rd.platform.codeWithMe.network

class DatagramSocketWrapper
