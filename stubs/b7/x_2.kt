// Stand-in for the Flutter engine's sensitive content system channel: answers the Dart side's
// isSupported, get and set calls on "flutter/sensitivecontent" through the handler set with f,
// turning the handler's exceptions into error answers.
package b7

import io.flutter.plugin.common.MethodChannel
import messaging.Messenger

class x_2(messenger: Messenger) {
    interface b_2 {
        fun a(): Int
        fun b(contentSensitivity: Int)
        fun isSupported(): Boolean
    }

    private var handler: b_2? = null

    init {
        MethodChannel(messenger, "flutter/sensitivecontent").setMethodCallHandler { call, result ->
            val handler = handler ?: return@setMethodCallHandler result.notImplemented()
            try {
                when (call.method) {
                    "isSupported" -> result.success(handler.isSupported())
                    "get" -> result.success(handler.a())
                    "set" -> {
                        handler.b(call.arguments as Int)
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            } catch (e: RuntimeException) {
                result.error("error", e.message, null)
            }
        }
    }

    fun f(handler: b_2?) {
        this.handler = handler
    }
}
