/*
 * Holder for one lobby listing, filled field by field; every field starts empty, zero, false or
 * -1.
 */
package com.pelreno.libretrodroid

/** A session listed on a lobby server. */
class NetplayLobbySession {
    var id = 0
    var username = ""
    var roomName = ""
    var country = ""
    var gameName = ""
    var gameCrc = ""
    var gameId = ""
    var coreName = ""
    var coreVersion = ""
    var subsystemName = ""
    var frontend = ""
    var retroarchVersion = ""
    var ip = ""
    var port = 0
    var mitmIp = ""
    var mitmPort = 0
    var mitmSession = ""
    var hostMethod = 0
    var hasPassword = false
    var hasSpectatePassword = false
    var connectable = false
    var isRetroArch = false
    /**
     * Both counts start at -1 rather than 0, so a count that was never set stays apart from a real
     * zero.
     */
    var playerCount = -1
    var spectatorCount = -1
    var created = ""
    var updated = ""
}
