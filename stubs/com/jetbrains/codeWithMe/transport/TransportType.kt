// Stand-in for Code With Me's transport types: how a guest's connection reaches the host.
package com.jetbrains.codeWithMe.transport

enum class TransportType { DIRECT, RELAY }
