// Stand-in for the Flutter engine (not rebuilt): no Dart runtime, only the messenger the Dart
// side's channel calls arrive through and the sensitive content system channel on it.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.systemchannels.SensitiveContentChannel
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
    val sensitiveContentChannel = SensitiveContentChannel(dartExecutor.binaryMessenger)

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
