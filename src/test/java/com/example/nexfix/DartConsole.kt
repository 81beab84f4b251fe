/*
 * Reads commands from standard input inside a Robolectric test and plays them against a started
 * MainActivity through DartSide, printing each reply and every message the platform sends to Dart.
 * Each line first has its $magnetN placeholders replaced from the MAGNETS environment variable,
 * and blank and # lines are skipped. The first word then picks the action: listen, cancel, wait
 * seconds, pip true or false, get URL [range] [etag], or else channel method [JSON arguments].
 * After each command the main looper is idled, so posted work runs before the next line is read.
 */
package com.example.nexfix

import android.content.res.Configuration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/**
 * The start's Dart side (see README): reads lines from standard input, sends each as a Dart call over
 * the app's channels, and prints each reply and every message the platform sends to Dart.
 */
@RunWith(NexfixTestRunner::class)
class DartConsole {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Each received Message is printed through its toString, so events and calls show up between
     * the "->" replies in the order they arrive.
     */
    private val dart = DartSide(activity) { println(it) }
    /**
     * Splitting on single spaces leaves empty pieces where spaces are doubled, and the filter
     * drops them; $magnet1 maps to index 0.
     */
    private val magnets = System.getenv("MAGNETS").orEmpty().split(' ').filter { it.isNotEmpty() }

    @Test
    fun session() {
        for (input in generateSequence(::readLine)) {
            // Replacing from the highest index down matters: with ten magnets, going upward would
            // turn "$magnet10" into the first magnet followed by "0".
            val line = magnets.indices.reversed().fold(input.trim()) { l, i -> l.replace("\$magnet${i + 1}", magnets[i]) }
            if (line.isEmpty() || line.startsWith("#")) continue
            // The limit of 3 keeps a JSON argument with spaces whole, so "com.nexfix/pip
            // enterPiPMode {"aspectRatio": [2, 1]}" gives exactly three words.
            val words = line.split(Regex("\\s+"), limit = 3)
            try {
                when (words[0]) {
                    "listen" -> dart.listen(words[1])
                    "cancel" -> dart.cancel(words[1])
                    "wait" -> dart.runFor((words[1].toDouble() * 1000).toLong())
                    "pip" -> activity.onPictureInPictureModeChanged(words[1].toBoolean(), Configuration())
                    "get" -> get(line.split(Regex("\\s+")))
                    else -> println("-> " + dart.call(words[0], words[1], words.getOrNull(2)?.let { dartValue(JSONObject(it)) }))
                }
                dart.idle()
            } catch (e: Exception) {
                // Any failure is printed with its line and the loop goes on, for example a
                // one-word line indexing words[1] or JSON that does not parse.
                println("?? $line: $e")
            }
        }
    }

    private fun get(words: List<String>) {
        val reply = httpGet(words[1], words.getOrNull(2), words.getOrNull(3))
        println("-> ${reply.status} Content-Range: ${reply.header("Content-Range")} Content-Length: " +
            "${reply.header("Content-Length")} ETag: ${reply.header("ETag")} body: ${reply.body.size} bytes")
    }

    /** JSON as Dart's codec hands it over: objects as Maps, arrays as Lists, numbers as Int, Long or Double. */
    private fun dartValue(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { dartValue(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { dartValue(value.get(it)) }
        // JSON null arrives as the JSONObject.NULL sentinel rather than as null, so it must be
        // mapped here before a handler sees it.
        JSONObject.NULL -> null
        else -> value
    }
}
