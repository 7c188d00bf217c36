// Base of the stand-ins for the whole embedded programs MainActivity opens (not rebuilt): shows
// which program was opened and the intent's action, data, type and extras.
package standin

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

open class OpenedWithActivity(private val program: String) : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val extras = intent.extras?.let { bundle -> bundle.keySet().associateWith { bundle.get(it) } }
        setContentView(TextView(this).apply {
            text = "$program\naction: ${intent.action}\ndata: ${intent.data}\ntype: ${intent.type}\nextras: $extras"
        })
    }
}
