// Stand-in for the Flutter engine's sensitive content system channel: answers the Dart side's
// isSupported, get and set calls on "flutter/sensitivecontent" through the handler set with
// setSensitiveContentMethodHandler,
// turning the handler's exceptions into error answers.
package io.flutter.embedding.engine.systemchannels

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class SensitiveContentChannel(messenger: BinaryMessenger) {
    interface SensitiveContentMethodHandler {
        fun getContentSensitivity(): Int
        fun setContentSensitivity(contentSensitivity: Int)
        fun isSupported(): Boolean
    }

    private var handler: SensitiveContentMethodHandler? = null

    init {
        MethodChannel(messenger, "flutter/sensitivecontent").setMethodCallHandler { call, result ->
            val handler = handler ?: return@setMethodCallHandler result.notImplemented()
            try {
                when (call.method) {
                    "isSupported" -> result.success(handler.isSupported())
                    "get" -> result.success(handler.getContentSensitivity())
                    "set" -> {
                        handler.setContentSensitivity(call.arguments as Int)
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            } catch (e: RuntimeException) {
                result.error("error", e.message, null)
            }
        }
    }

    fun setSensitiveContentMethodHandler(handler: SensitiveContentMethodHandler?) {
        this.handler = handler
    }
}
