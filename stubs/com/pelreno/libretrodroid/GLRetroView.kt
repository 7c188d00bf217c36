package com.pelreno.libretrodroid

import android.content.Context
import android.util.Log
import android.view.View
import java.util.Collections
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Stand-in for the native libretro renderer view: it draws nothing, hands the core calls to the
 * LibretroDroid stand-in on its own emulation thread, and keeps in [sent] a plain record of the
 * input it was sent. While netplay runs it reports the core's status every second, to its flow
 * and to the lobby announcer it owns.
 */
class GLRetroView(
    context: Context,
    coreFilePath: String?,
    gameFilePath: String,
    saveRAMState: ByteArray? = null,
    /** The folder of the core's system files (BIOS and the like). */
    val systemDirectory: String? = null,
) : View(context) {
    private var emulationThread: Thread? = null
    private val executor =
        Executors.newSingleThreadExecutor { task ->
            Thread(task, "GLRetroView emulation").also {
                it.isDaemon = true
                emulationThread = it
            }
        }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val statusState = MutableStateFlow(NetplayStatus())
    private val events = MutableSharedFlow<NetplayEvent>(extraBufferCapacity = 64)
    private val announcer = NetplayLobbyAnnouncer(scope, ::onNetplayEvent) { message, error -> Log.w(TAG, message, error) }
    private var statusJob: Job? = null

    /** In order: "key <action> <keyCode> <port>", "mouse <action> <button> <port>", "motion <source> <x> <y> <port>", "reset", "cheat <index> <enabled> <code>", "variable <key>=<value>". */
    val sent: MutableList<String> = Collections.synchronizedList(mutableListOf())

    var audioEnabled = true
    var frameSpeed = 1
    var isPaused = false
        private set

    val netplayStatus: StateFlow<NetplayStatus> get() = statusState
    val netplayEvents: SharedFlow<NetplayEvent> get() = events

    init {
        onCore(true) { LibretroDroid.loadGame(coreFilePath, gameFilePath, saveRAMState) }
    }

    fun sendKeyEvent(action: Int, keyCode: Int, port: Int = 0) {
        sent += "key $action $keyCode $port"
    }

    /** The button is a MotionEvent.BUTTON_* value. */
    fun sendMouseButtonEvent(action: Int, button: Int, port: Int = 0) {
        sent += "mouse $action $button $port"
    }

    fun sendMotionEvent(source: Int, xAxis: Float, yAxis: Float, port: Int = 0) {
        sent += "motion $source $xAxis $yAxis $port"
    }

    fun reset() {
        sent += "reset"
    }

    fun setCheat(index: Int, enabled: Boolean, code: String) {
        sent += "cheat $index $enabled $code"
    }

    fun updateVariables(variables: Map<String, String>) {
        variables.forEach { (key, value) -> sent += "variable $key=$value" }
    }

    /** With [dispatch] the call goes to the emulation thread; without, the caller is on it. */
    fun serializeSRAM(dispatch: Boolean): ByteArray = onCore(dispatch) { LibretroDroid.serializeSRAM() }

    fun unserializeSRAM(data: ByteArray) = onCore(true) { LibretroDroid.unserializeSRAM(data) }

    fun serializeState(dispatch: Boolean): ByteArray = onCore(dispatch) { LibretroDroid.serializeState() }

    fun unserializeState(data: ByteArray) = onCore(true) { LibretroDroid.unserializeState(data) }

    fun getCurrentDisk(dispatch: Boolean): Int = onCore(dispatch) { LibretroDroid.currentDisk() }

    fun getAvailableDisks(): Int = onCore(true) { LibretroDroid.diskCount() }

    fun changeDisk(index: Int) = onCore(true) { LibretroDroid.changeDisk(index) }

    fun onPause() {
        isPaused = true
    }

    fun onResume() {
        isPaused = false
    }

    fun onDestroy() {
        scope.cancel()
        onCore(true) { LibretroDroid.unloadGame() }
        executor.shutdown()
    }

    fun startNetplay(config: NetplayConfig) {
        onCore(true) { LibretroDroid.startNetplay(config) }
        announcer.configure(config)
        statusJob?.cancel()
        statusJob =
            scope.launch {
                while (true) {
                    val status = runOnEmulationThread(true) { LibretroDroid.netplayStatus } as NetplayStatus
                    statusState.value = status
                    announcer.update(status)
                    delay(1000)
                }
            }
    }

    fun stopNetplay() {
        statusJob?.cancel()
        onCore(true) { LibretroDroid.netplayStatus = NetplayStatus() }
        statusState.value = NetplayStatus()
        announcer.clear()
        onNetplayEvent(NetplayEvent().also { it.type = 4 })
    }

    /** The core's netplay event callback. */
    fun onNetplayEvent(event: NetplayEvent) {
        events.tryEmit(event)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> onCore(dispatch: Boolean, action: () -> T): T =
        if (dispatch) runOnEmulationThread(true) { action() } as T else action()

    /**
     * Runs [action] on the emulation thread; when [blocking], waits and gives its result, else
     * gives null. The status loop above reaches it through the accessor access$runOnEmulationThread.
     */
    private fun runOnEmulationThread(blocking: Boolean, action: () -> Any?): Any? {
        if (Thread.currentThread() === emulationThread) return action.invoke()
        val result = executor.submit<Any?> { action.invoke() }
        return try {
            if (blocking) result.get() else null
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    private companion object {
        const val TAG = "GLRetroView"
    }
}
