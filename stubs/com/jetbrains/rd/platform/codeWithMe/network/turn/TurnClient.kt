// Stand-in for Code With Me's TURN relay client: TURN is not rebuilt, and no member is called.
package com.jetbrains.rd.platform.codeWithMe.network.turn

class TurnClient
