package netplay

enum class NetplayMode {
    /** This player hosts the session, announced on the lobby when a lobby host is set. */
    HOST,

    /** Joins the session another player hosts at the given address. */
    CLIENT,

    /** Joins a room of the lobby, resolved to its host or relay address. */
    REMOTE_LOBBY,
}
