/*
 * Stand-in for Flutter's MethodChannel (Flutter's Android embedding is not served by any registry
 * reached here): registers its handler with the messenger under the channel's name, and sends
 * invokeMethod to the Dart side through it.
 */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.methodHandlers[name] = handler
    }

    /**
     * Reaches toDart at once with no reply; Flutter delivers the call to Dart asynchronously.
     */
    fun invokeMethod(method: String, arguments: Any?) = messenger.toDart(name, method, arguments)
}
