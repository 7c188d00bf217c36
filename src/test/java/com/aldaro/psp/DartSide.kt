package com.aldaro.psp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command: boots MainActivity and plays the Dart side. Each line of the file named by
 * -Dcalls is a method name and its JSON arguments; each answer and each activity or service the
 * call started is printed, and a started activity is then created.
 * Run: mvn -q test -Dtest=DartSide -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner::class)
class DartSide {
    @Test
    fun play() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = shadowOf(activity.application)
        for (line in File(System.getProperty("calls")!!).readLines().filter(String::isNotBlank)) {
            val method = line.substringBefore(' ').trim()
            val args = line.substringAfter(' ', "").takeIf(String::isNotBlank)?.let { fromJson(JSONTokener(it).nextValue()) }
            println("> $line\n  ${activity.call(method, args)}")
            generateSequence { app.nextStartedActivity }.forEach { intent ->
                println("  started activity ${describe(intent)}")
                val target = intent.component?.className ?: activity.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
                runCatching { Robolectric.buildActivity(Class.forName(target!!).asSubclass(Activity::class.java), intent).setup() }
                    .onFailure { println("  could not start it: $it") }
            }
            generateSequence { app.nextStartedService }.forEach { println("  started service ${describe(it)}") }
            generateSequence { app.nextStoppedService }.forEach { println("  stopped service ${describe(it)}") }
        }
    }

    private fun describe(intent: Intent): String {
        @Suppress("DEPRECATION")
        val extras = intent.extras?.let { bundle -> bundle.keySet().associateWith { bundle.get(it) } }
        return "${intent.component?.className} action=${intent.action} data=${intent.data} extras=$extras"
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}

const val NAVIGATION = "com.aldaro.retro/navigation"

/**
 * Sends one call as the Dart side would, runs the main looper until it is answered and returns
 * the answer as "success <value>", "error <code> <message>" or "notImplemented".
 */
fun FlutterActivity.call(method: String, args: Any? = null, channel: String = NAVIGATION): String {
    var answer: String? = null
    flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, args), object : MethodChannel.Result {
        override fun success(result: Any?) { answer = "success $result" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode $errorMessage" }
        override fun notImplemented() { answer = "notImplemented" }
    })
    val deadline = System.currentTimeMillis() + 20_000
    while (answer == null && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return answer ?: "no answer"
}
