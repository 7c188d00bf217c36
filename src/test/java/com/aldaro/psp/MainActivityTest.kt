/*
 * Drives the launcher activity's channel methods through call and checks the results: intents for
 * the embedded programs, the locale, the download service, the native ad factory and the
 * content-sensitivity channel. Tests read back what the activity started from the Robolectric
 * shadow queues. Every call that starts something must therefore be followed by exactly one read,
 * in the same order, or later reads see the wrong intent. JUnit builds a new instance for each
 * test, so each test gets a freshly set-up activity. Two tests destroy its controller to check
 * that handlers are gone afterwards.
 */
package com.aldaro.psp

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import java.io.File
import java.util.Locale
import kr.co.tordevex.pcsx2.ps2.PS2Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so its Flutter engine and
     * channels exist before any call. The controller is kept so tests can destroy the activity
     * later.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    /**
     * Removes and returns the oldest started-activity intent, so each read consumes one start.
     */
    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun opensTheEmbeddedPrograms() {
        // The route argument is passed through as a string extra. Without arguments, the intent
        // carries no extras at all, as the next lines check.
        assertEquals("success true", activity.call("openLemuroidMainActivity", mapOf("route" to "settings")))
        assertEquals("settings", started().getStringExtra("route"))
        activity.call("openLemuroidMainActivity")
        assertEquals(com.pelreno.lemuroid.app.mobile.feature.main.MainActivity::class.java.name, started().also { assertNull(it.extras) }.component!!.className)

        assertEquals("success true", activity.call("openPSX2MainActivity"))
        // The flags must equal exactly NEW_TASK combined with CLEAR_TOP, so any extra flag would
        // fail this check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, started().flags)

        val args = mapOf("biosFolder" to "/b", "ps2BaseFolder" to "/p", "gameFile" to "/g.iso", "cheatsPath" to "/c")
        assertEquals("success true", activity.call("openPS2View", args))
        val ps2 = started()
        assertEquals(PS2Activity::class.java.name, ps2.component!!.className)
        // Each of the four arguments must reappear, unchanged, as a string extra under the same
        // key.
        assertEquals(args, args.mapValues { ps2.getStringExtra(it.key) })

        val j2me = ru.playsoftware.j2meloader.MainActivity::class.java.name
        // Without gamePath the loader is opened with no data URI, and the returned string is not
        // checked.
        activity.call("openJ2me")
        assertEquals(j2me to null, started().let { it.component!!.className to it.data })
        // gamePath to the URI and type the loader is opened with
        val games = mapOf(
            "/sd/a.jar" to (Uri.fromFile(File("/sd/a.jar")) to "application/java-archive"),
            "/sd/b.JAD" to (Uri.fromFile(File("/sd/b.JAD")) to "text/vnd.sun.j2me.app-descriptor"),
            "content://docs/c" to (Uri.parse("content://docs/c") to "*/*"),
        )
        // Plain paths become file URIs and a content URI is kept as parsed with a wildcard type.
        // The type follows from the extension regardless of case, as b.JAD shows.
        for ((path, uriType) in games) {
            assertEquals("success true", activity.call("openJ2me", mapOf("gamePath" to path)))
            val intent = started()
            assertEquals(listOf(j2me, Intent.ACTION_VIEW, uriType.first, uriType.second),
                listOf(intent.component!!.className, intent.action, intent.data, intent.type))
        }
    }

    @Test
    fun setsTheLocale() {
        // Switching to ja and back to en checks that both the JVM default and the activity's
        // configuration follow every call.
        for (code in listOf("ja", "en")) {
            assertEquals("success true", activity.call("setLocale", mapOf("languageCode" to code)))
            assertEquals(code, Locale.getDefault().language)
            assertEquals(code, activity.resources.configuration.locales[0].language)
        }
        // An empty code falls back to the system configuration's first locale instead of failing;
        // only a missing argument is an error.
        activity.call("setLocale", mapOf("languageCode" to ""))
        assertEquals(Resources.getSystem().configuration.locales[0], activity.resources.configuration.locales[0])
        assertEquals("error INVALID_ARGUMENT languageCode is null", activity.call("setLocale"))
    }

    @Test
    fun startsAndStopsTheDownloadService() {
        // Started and stopped service intents are read from the application's shadow queues.
        val app = shadowOf(activity.application)
        assertEquals("success true", activity.call("startDownloadService"))
        val start = app.nextStartedService
        assertEquals(DownloadForegroundService::class.java.name, start.component!!.className)
        // The recorded intent is replayed into a real service; startCommand(0, 1) passes flags 0
        // and start id 1, after which the service must be in the foreground with a Downloading
        // notification.
        val service = Robolectric.buildService(DownloadForegroundService::class.java, start).create().startCommand(0, 1).get()
        assertEquals("Downloading", shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
        assertEquals("success true", activity.call("stopDownloadService"))
        assertEquals(DownloadForegroundService::class.java.name, app.nextStoppedService.component!!.className)
    }

    @Test
    fun registersTheAdFactoryUntilCleanUp() {
        // The engine is captured before destroy so the same engine can be asked for the factory
        // afterwards.
        val engine = activity.flutterEngine!!
        // Rendering through the id adFactoryExample must put headline, body and call-to-action
        // text into three TextViews.
        val view = GoogleMobileAdsPlugin.showNativeAd(engine, "adFactoryExample", NativeAd("Headline", "Body", "Install"))!!
        assertEquals(listOf("Headline", "Body", "Install"),
            listOf(view.headlineView, view.bodyView, view.callToActionView).map { (it as TextView).text.toString() })
        // An unknown method name answers notImplemented rather than an error.
        assertEquals("notImplemented", activity.call("noSuchMethod"))
        controller.destroy()
        // After destroy the same lookup gives null, showing the factory was removed during
        // cleanup.
        assertNull(GoogleMobileAdsPlugin.showNativeAd(engine, "adFactoryExample", NativeAd("Headline", "Body", "Install")))
    }

    @Test
    fun answersContentSensitivity() {
        val channel = "flutter/sensitivecontent"
        // set answers null and get answers the value last set, 1 here.
        assertEquals("success true", activity.call("isSupported", channel = channel))
        assertEquals("success null", activity.call("set", 1, channel))
        assertEquals("success 1", activity.call("get", channel = channel))
        // The Flutter view is replaced, so its id is no longer found.
        activity.setContentView(TextView(activity))
        // The message embeds the numeric view id, so only its shape is matched.
        assert(activity.call("get", channel = channel).matches(Regex("error error FlutterView with ID \\d+ not found")))
        controller.destroy()
        // Once the activity is destroyed, the channel no longer has a handler and calls fall back
        // to notImplemented.
        assertEquals("notImplemented", activity.call("get", channel = channel))
    }
}
