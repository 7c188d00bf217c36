// Stand-in for the Flutter binary messenger: hands each call sent on a channel name to the
// handler set for that name, or answers notImplemented when there is none. Calls travel as
// MethodCall objects rather than encoded bytes.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
