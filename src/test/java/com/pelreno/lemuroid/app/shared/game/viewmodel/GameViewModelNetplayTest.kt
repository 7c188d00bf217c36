/*
 * Runs GameViewModelNetplay against a real GLRetroView and a local TestLobbyServer under
 * Robolectric. The netplay object observes the lifecycle of a resumed activity. The tests drive it
 * through applyConfig, stopNetplay and netplay events sent to the view, then check its config,
 * room id, notification count and toasts. Background work is awaited by pumping the main looper
 * until a condition holds.
 */
package com.pelreno.lemuroid.app.shared.game.viewmodel

import android.os.Looper.getMainLooper
import androidx.activity.ComponentActivity
import app.R
import app.emulator.GameSideEffects
import com.pelreno.libretrodroid.GLRetroView
import com.pelreno.libretrodroid.NetplayEvent
import com.pelreno.libretrodroid.TestLobbyServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import netplay.NetplayConfig
import netplay.NetplayMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GameViewModelNetplayTest {
    private val server = TestLobbyServer()
    private val app = RuntimeEnvironment.getApplication()
    private val view = GLRetroView(app, null, File.createTempFile("game", ".nes").path)
    private val netplay =
        GameViewModelNetplay(
            app,
            GameViewModelRetroGameView().apply { setView(view) },
            GameSideEffects(app),
            CoroutineScope(SupervisorJob()),
        )

    @Before
    fun start() {
        // setup() brings the activity to resumed, so the newly added observer is taken through the
        // lifecycle events up to that state.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().lifecycle.addObserver(netplay)
    }

    @After
    fun stop() = server.close()

    private fun pumpUntil(done: () -> Boolean) {
        // Each of up to 400 rounds advances the main looper by 500 ms of fake time and sleeps 20
        // ms of real time, so work on other threads, such as the HTTP requests, can progress; the
        // test fails once the rounds run out.
        repeat(400) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500))
            if (done()) return
            Thread.sleep(20)
        }
        fail()
    }

    @Test
    fun applyConfigResolvesTheLobbyRoomAndStartsNetplay() {
        val lobby = NetplayConfig(mode = NetplayMode.REMOTE_LOBBY, host = server.url, roomId = 7)
        server.body = """[{"fields":{"host_method":3,"mitm_ip":"127.0.0.1","mitm_port":55436,"mitm_session":"s1","port":0}}]"""
        netplay.applyConfig(lobby)
        pumpUntil { netplay.status.isActive }
        // With host_method 3, the MITM address, port and session from the lobby entry are copied
        // into the config, and the requested room id stays 7.
        assertEquals(lobby.copy(mitmIp = "127.0.0.1", mitmSession = "s1", mitmPort = 55436), netplay.config)
        assertEquals(7, netplay.roomId)

        server.body = """[{"fields":{"host_method":1,"ip":" 127.0.0.1 ","port":55437}}]"""
        netplay.applyConfig(lobby)
        pumpUntil { netplay.config.ip.isNotEmpty() }
        // With host_method 1, the entry's ip is trimmed of its spaces and used with its port.
        assertEquals(lobby.copy(ip = "127.0.0.1", port = 55437), netplay.config)

        server.code = 404
        server.requests.clear()
        netplay.applyConfig(lobby)
        pumpUntil { server.requests.size == 20 }
        // Five more seconds of looper time bring no further request, so retries stop at 20, and
        // the config is left as the unresolved lobby config.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(20, server.requests.size)
        assertEquals(lobby, netplay.config)
    }

    @Test
    fun eventsCountToastAndAnnounceTheRoom() {
        fun event(type: Int, message: String? = null) {
            view.onNetplayEvent(NetplayEvent().also { it.type = type; it.message = message })
            shadowOf(getMainLooper()).idle()
        }
        event(3)
        assertEquals(app.getString(R.string.game_netplay_notification), ShadowToast.getTextOfLatestToast())
        event(5)
        // Two events raise the count to 2, but only the first shows a toast.
        assertEquals(2, runBlocking { netplay.notificationCountFlow.first() })
        assertEquals(1, ShadowToast.shownToastCount())

        netplay.stopNetplay(true)
        shadowOf(getMainLooper()).idle()
        assertEquals(app.getString(R.string.game_netplay_stopped), ShadowToast.getTextOfLatestToast())

        event(0, "Lobby room #42 published")
        // The room number comes from the message of a type 0 event.
        assertEquals(42, netplay.roomId)
    }
}
