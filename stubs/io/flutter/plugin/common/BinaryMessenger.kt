/*
 * Stand-in for Flutter's BinaryMessenger (Flutter's Android embedding is not served by any registry
 * reached here, and the Dart side is not in this project). It carries the channels in-process: it
 * keeps each channel's handlers by name, lets the Dart side (a test, or the start) call a method,
 * listen to and cancel an event stream, and hands [toDart] every message the platform sends to
 * Dart, in order.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** Gets each invokeMethod as (channel, method, arguments) and each event as (channel, null, event). */
    @Volatile
    var toDart: (channel: String, method: String?, value: Any?) -> Unit = { _, _, _ -> }

    /** Dart's call of [method] on [channel]; a channel with no handler answers not implemented. */
    fun send(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return reply.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), reply)
    }

    fun listen(channel: String, arguments: Any? = null) {
        streamHandlers[channel]?.onListen(arguments, object : EventChannel.EventSink {
            // Events reach toDart at once on the calling thread; Flutter delivers them to Dart
            // asynchronously.
            override fun success(event: Any?) = toDart(channel, null, event)
        })
    }

    fun cancel(channel: String, arguments: Any? = null) {
        streamHandlers[channel]?.onCancel(arguments)
    }
}
