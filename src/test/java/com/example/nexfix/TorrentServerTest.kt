/*
 * Tests TorrentServer directly, over real HTTP on a free local port, against a 1000-byte temporary
 * file. It covers a whole GET with its ETag and a 304 for a matching If-None-Match, closed and
 * open-ended byte ranges, a range starting past the end, and 404 for any other path.
 */
package com.example.nexfix

import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class TorrentServerTest {
    private val file = File.createTempFile("video", ".mp4").apply {
        deleteOnExit()
        // toByte wraps around, so the bytes run 0..127, then -128..-1, and then repeat.
        writeBytes(ByteArray(1000) { it.toByte() })
    }
    /**
     * Binds port 0 to get a free port, then closes the socket, so the port is free again when the
     * server takes it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val server = TorrentServer("127.0.0.1", port, file).apply { start() }
    private val url = "http://127.0.0.1:$port/video"

    @After
    fun stop() = server.stop()

    @Test
    fun servesWholeFileWithETagAndNotModified() {
        val whole = httpGet(url)
        assertEquals(200, whole.status)
        assertArrayEquals(file.readBytes(), whole.body)
        val etag = whole.header("ETag")!!
        assertEquals(304, httpGet(url, ifNoneMatch = etag).status)
    }

    @Test
    fun servesByteRanges() {
        val part = httpGet(url, "bytes=100-199")
        assertEquals(206, part.status)
        assertEquals("bytes 100-199/1000", part.header("Content-Range"))
        assertArrayEquals(file.readBytes().copyOfRange(100, 200), part.body)
        // An open-ended range runs to the last byte: 900..999, which is 100 bytes.
        val open = httpGet(url, "bytes=900-")
        assertEquals("bytes 900-999/1000", open.header("Content-Range"))
        assertEquals(100, open.body.size)
        // The first byte asked for is 1000, one past the last byte (999), so the range cannot be
        // satisfied.
        assertEquals(416, httpGet(url, "bytes=1000-").status)
    }

    @Test
    fun answersNotFoundElsewhere() {
        assertEquals(404, httpGet("http://127.0.0.1:$port/other").status)
    }
}
