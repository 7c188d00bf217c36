// Stand-in for the Flutter embedding's activity (the Flutter engine is not rebuilt): an androidx
// ComponentActivity that shows a plain view in place of the Flutter view, makes an engine, attaches
// the content sensitivity controller to that view and calls configureFlutterEngine on create,
// then cleanUpFlutterEngine and the controller's detach on destroy.
package io.flutter.embedding.android

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import app.flutter.ContentSensitivityController
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : ComponentActivity() {
    var flutterEngine: FlutterEngine? = null
        private set
    private var sensitivityController: ContentSensitivityController? = null

    val context: Context
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val flutterView = View(this).apply { id = View.generateViewId() }
        setContentView(flutterView)
        val engine = FlutterEngine()
        flutterEngine = engine
        sensitivityController = ContentSensitivityController(flutterView.id, this, engine.sensitiveContentChannel)
        configureFlutterEngine(engine)
    }

    override fun onDestroy() {
        flutterEngine?.let(::cleanUpFlutterEngine)
        sensitivityController?.detach()
        super.onDestroy()
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}
}
