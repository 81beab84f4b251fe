/*
 * Stand-in for Flutter's MethodCall (Flutter's Android embedding is not served by any registry
 * reached here): a method name and its arguments, read by key from a Map of arguments.
 */
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
