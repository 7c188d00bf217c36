// Stand-in for the Flutter engine (not rebuilt): no Dart runtime, only the messenger the Dart
// side's channel calls arrive through and the sensitive content system channel on it.
package io.flutter.embedding.engine

import b7.x_2
import messaging.Messenger

class FlutterEngine : a_2 {
    val dartExecutor = DartExecutor()
    val sensitiveContentChannel = x_2(dartExecutor.binaryMessenger)

    class DartExecutor {
        val binaryMessenger = Messenger()
    }
}
