/*
 * Lets JVM tests act as the Dart end of the app's Flutter channels. DartSide takes the
 * BinaryMessenger from the activity's engine and points its toDart at a recorder, so every
 * invokeMethod and event is kept in received in arrival order. Calls are answered into a Reply,
 * and the main looper is idled right after sending, so handlers that post their answer to the main
 * thread have replied before the Reply is read. runFor and await poll the looper in real time for
 * slower work such as torrent callbacks. httpGet is a plain HttpURLConnection client for reading
 * what the app's local server serves.
 */
package com.example.nexfix

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * The names must equal those the app registers its handlers under; a call on a name with no
 * handler answers not implemented.
 */
const val TORRENT = "com.nexfix/torrent_streaming"
const val PIP = "com.nexfix/pip"
const val PIP_EVENTS = "com.nexfix/pip_events"

/** What the platform sent to Dart: a method call, or an event when [method] is null. */
data class Message(val channel: String, val method: String?, val value: Any?) {
    /**
     * An event prints as "<- com.nexfix/pip_events true", while a call prints its method between
     * the channel and the value.
     */
    override fun toString() = "<- $channel ${method?.let { "$it " } ?: ""}$value"
}

/** A method call's reply as Dart gets it. */
class Reply : MethodChannel.Result {
    var value: Any? = null
    var code: String? = null
    var notImplemented = false
    /**
     * value stays null both when no answer came and after success(null); text is what tells these
     * two apart.
     */
    private var text = "no reply"

    override fun success(result: Any?) { value = result; text = "$result" }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        code = errorCode
        text = "error $errorCode: $errorMessage ($errorDetails)"
    }
    override fun notImplemented() { notImplemented = true; text = "not implemented" }
    override fun toString() = text
}

/** Plays the Dart side over the messenger of a started MainActivity, keeping all that it receives. */
class DartSide(activity: MainActivity, onMessage: (Message) -> Unit = {}) {
    // The !! fails unless onCreate has already run, which the tests' setup() call ensures, because
    // that is where the engine is made.
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    // A copy-on-write list, because toDart runs on whichever thread calls invokeMethod, while
    // tests filter the list on the test thread.
    val received = CopyOnWriteArrayList<Message>()

    init {
        // This replaces the messenger's single toDart, so a second DartSide on the same activity
        // would take over all of its messages.
        messenger.toDart = { channel, method, value ->
            Message(channel, method, value).also { received += it; onMessage(it) }
        }
    }

    fun call(channel: String, method: String, arguments: Any? = null) =
        Reply().also { messenger.send(channel, method, arguments, it); idle() }

    fun listen(channel: String) = messenger.listen(channel)
    fun cancel(channel: String) = messenger.cancel(channel)

    /** Runs what was posted to the main looper, as Android would. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper run for [millis], or until [done]. */
    fun runFor(millis: Long, done: () -> Boolean = { false }): Boolean {
        // This uses the wall clock rather than Robolectric's clock, since background work runs in
        // real time and the loop really sleeps.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            // Polls every 50 ms. With millis at 0 the loop never runs, so done is never checked
            // and the result is false.
            Thread.sleep(50)
        }
        return false
    }

    fun torrent(method: String) = received.filter { it.channel == TORRENT && it.method == method }
    // Each onStateChanged argument must be a map, or the cast throws; the result lists the "state"
    // values in arrival order.
    fun states() = torrent("onStateChanged").map { (it.value as Map<*, *>)["state"] }

    /** The arguments of the first [method] call sent to Dart within [seconds]. */
    fun await(method: String, seconds: Long = 60): Map<*, *> {
        // onProgress calls are left out of the failure message, since they would drown the rest.
        if (!runFor(seconds * 1000) { torrent(method).isNotEmpty() }) fail("no $method in ${seconds}s: ${received.filter { it.method != "onProgress" }}")
        // Returns the first such call ever received, which may have arrived before this await
        // began.
        return torrent(method).first().value as Map<*, *>
    }
}

/** What a video player gets for a GET of [url]. */
class HttpReply(val status: Int, val headers: Map<String?, List<String>>, val body: ByteArray) {
    /**
     * The match ignores case and takes only the first value. The null key, where HttpURLConnection
     * files the status line, never matches.
     */
    fun header(name: String) = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.first()
}

fun httpGet(url: String, range: String? = null, ifNoneMatch: String? = null): HttpReply {
    val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
    range?.let { connection.setRequestProperty("Range", it) }
    ifNoneMatch?.let { connection.setRequestProperty("If-None-Match", it) }
    // Reading responseCode sends the request; a refused connection throws here, which is how the
    // tests see that a server has stopped.
    val status = connection.responseCode
    // For statuses of 400 and above the input stream throws, so the error stream is read instead.
    // It can be null, and a 304 has no body; both give an empty array.
    val body = (if (status < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() }
    return HttpReply(status, connection.headerFields, body ?: ByteArray(0)).also { connection.disconnect() }
}
