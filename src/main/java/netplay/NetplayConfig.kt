package netplay

import com.pelreno.libretrodroid.NetplayLobbyConfig

/**
 * The netplay session the player chose: [host] is the lobby server, [ip] and [port] the session's
 * address, and the mitm fields the relay it is joined through.
 */
data class NetplayConfig(
    val mode: NetplayMode = NetplayMode.HOST,
    val ip: String = "",
    val host: String = "",
    val roomId: Int = 0,
    val port: Int = DEFAULT_PORT,
    val mitmIp: String = "",
    val mitmSession: String = "",
    val mitmPort: Int = 0,
    val playerCount: Int = 2,
) : java.io.Serializable {
    /** Trimmed, with a port out of range set to the default. */
    val resolved: NetplayConfig
        get() = copy(ip = ip.trim(), host = host.trim(), port = port.takeIf { it in 1..65535 } ?: DEFAULT_PORT)

    val hasRoomId: Boolean get() = roomId > 0

    val isLobby: Boolean get() = mode == NetplayMode.REMOTE_LOBBY && host.isNotBlank() && hasRoomId

    /** A joining player who has the host's address connects to it directly. */
    val isDirectConnect: Boolean get() = mode != NetplayMode.HOST && ip.isNotBlank()

    /** Joins a session hosted by another player. */
    val isClient: Boolean get() = mode == NetplayMode.CLIENT

    /** The core's netplay config for this session. */
    val coreConfig: com.pelreno.libretrodroid.NetplayConfig
        get() =
            com.pelreno.libretrodroid.NetplayConfig(
                isServer = mode == NetplayMode.HOST,
                address = ip,
                port = port,
                discoveryMode = if (mode == NetplayMode.HOST && host.isNotBlank()) 1 else 0,
                lobby = NetplayLobbyConfig(serverUrl = host),
                relayHost = mitmIp,
                relayPort = mitmPort,
                relaySession = mitmSession,
            )

    companion object {
        const val DEFAULT_PORT = 55435
    }
}
