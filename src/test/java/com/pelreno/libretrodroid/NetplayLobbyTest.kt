/*
 * Tests the lobby client and announcer against a local TestLobbyServer. It covers parsing of
 * session lists and single sessions, the publish form and its error answers, and how the announcer
 * paces publishes and reports the results. The announcer test runs coroutines unconfined and
 * advances Robolectric's clock between heartbeats. It joins every launched child, so each
 * heartbeat's request finishes before the next.
 */
package com.pelreno.libretrodroid

import java.io.File
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class NetplayLobbyTest {
    private val server = TestLobbyServer()

    @After
    fun stop() = server.close()

    @Test
    fun listAndGetParseTheSessions() {
        // Only the first element has a fields object; the "pk" entry and the bare number are
        // skipped, so single() holds. The missing room name falls back to the username, and the
        // missing player count to -1.
        server.body = """[{"fields":{"id":7,"username":"ann","game_crc":"0000ABCD","port":55435,"host_method":3,"mitm_session":"s1"}},{"pk":1},5]"""
        val session = NetplayLobbyClient.listSessions(server.url).single()
        assertEquals(
            listOf(7, "ann", "ann", "0000ABCD", 55435, 3, "s1", -1),
            session.run { listOf(id, username, roomName, gameId, port, hostMethod, mitmSession, playerCount) },
        )
        // A host given without the scheme still works, and a session is fetched by a GET on the
        // id's path with an empty body.
        assertEquals(7, NetplayLobbyClient.getSession(server.url.removePrefix("http://"), 7)?.id)
        assertEquals("GET /7 ", server.requests.last())
        server.code = 404
        server.body = ""
        // A 404 means no session, while a 500 makes both calls throw IOException.
        assertNull(NetplayLobbyClient.getSession(server.url, 7))
        server.code = 500
        assertThrows(IOException::class.java) { NetplayLobbyClient.getSession(server.url, 7) }
        assertThrows(IOException::class.java) { NetplayLobbyClient.listSessions(server.url) }
    }

    @Test
    fun publishPostsTheFormAndReadsTheAnswer() {
        server.body = "status=OK\nid=12\nconnectable=1\n"
        val request =
            NetplayLobbyClient.PublishRequest(
                "ann", "core", "1", "Game", "0000ABCD", 55435, false, false, "1.0", "app", "", false, "", "", "", null, 2, null,
            )
        assertEquals(NetplayLobbyClient.PublishedSession(12, true), NetplayLobbyClient.publishSession(server.url, request))
        // Fields are posted form-encoded in a fixed order; empty strings still appear as empty
        // values, and the null last argument adds no spectator_count.
        assertEquals(
            "POST /add username=ann&core_name=core&core_version=1&game_name=Game&game_crc=0000ABCD&port=55435&has_password=false" +
                "&has_spectate_password=false&force_mitm=false&retroarch_version=1.0&frontend=app&subsystem_name=&mitm_server=" +
                "&mitm_session=&mitm_custom_addr=&mitm_custom_port=&player_count=2",
            server.requests.last(),
        )
        // Status 400 and status 429 each throw an IOException whose message says rejected or
        // rate-limited.
        for ((code, message) in listOf(400 to "rejected", 429 to "rate-limited")) {
            server.code = code
            val error = assertThrows(IOException::class.java) { NetplayLobbyClient.publishSession(server.url, request) }
            assertTrue(error.message!!.contains(message))
        }
    }

    @Test
    fun announcerPublishesOncePerHeartbeatAndAnnouncesWhatIsNew() {
        val game = File.createTempFile("game", ".nes").apply { writeText("abc") }
        GLRetroView(RuntimeEnvironment.getApplication(), null, game.path)
        val events = mutableListOf<String>()
        val scope = CoroutineScope(Job() + Dispatchers.Unconfined)
        val announcer = NetplayLobbyAnnouncer(scope, { events += "${it.type} ${it.message}" }) { _, _ -> }
        val status = NetplayStatus(enabled = true, hosting = true, connected = true, phase = 2, port = 55435)
        fun heartbeat(seconds: Long) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
            announcer.update(status)
            // Joining the scope's children waits for any publish that the update launched.
            runBlocking { scope.coroutineContext.job.children.forEach { it.join() } }
        }
        val lobby = NetplayLobbyConfig(serverUrl = server.url, heartbeatIntervalMs = 1000)
        val config = NetplayConfig(isServer = true, discoveryMode = 1, lobby = lobby, localPortMask = 0b101)
        server.body = "status=OK\nid=7\nconnectable=0"
        announcer.configure(config)
        heartbeat(5)
        heartbeat(4)
        heartbeat(1)
        server.code = 429
        heartbeat(5)
        heartbeat(5)
        // Five heartbeats give four requests; the first carries player_count 3 for local port mask
        // 0b101.
        assertEquals(4, server.requests.size)
        assertTrue(server.requests[0].contains("game_crc=352441C2&port=55435") && server.requests[0].endsWith("player_count=3"))
        server.code = 200
        server.body = "status=OK\nid=8\nconnectable=1"
        announcer.configure(config.copy(lobby = lobby.copy(gameId = "deadbeef", playerCount = 2, spectatorCount = 40)))
        heartbeat(0)
        // After reconfiguring, the lowercase game id is sent in capitals, and 40 spectators go out
        // as 32.
        assertTrue(server.requests[4].contains("game_crc=DEADBEEF&") && server.requests[4].endsWith("player_count=2&spectator_count=32"))
        // Each distinct outcome is announced once: room 7 published but not connectable, the rate
        // limit, then room 8 published.
        assertEquals(
            listOf(
                "0 Lobby room #7 published but not connectable yet",
                "1 Lobby server rate-limited the session announcement",
                "0 Lobby room #8 published",
            ),
            events,
        )
    }
}
