/*
 * Serves a single local file over HTTP with NanoHTTPD so a player can stream it. Only the /video
 * path is answered, and every other path gets 404. serveFile opens the file, derives an ETag and
 * parses a "bytes=start-end" Range header. It then returns one of four replies: a 206 slice, a 416
 * when the start is at or past the end, a 304 when an unranged request's If-None-Match equals the
 * ETag, or the whole file with 200. Any exception on these paths becomes a 500 carrying its
 * message.
 */
package com.example.nexfix

import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.Channels

class TorrentServer(private val host: String, private val port: Int, private val file: File) : NanoHTTPD(host, port) {

    // Header checking is handled in 'serveFile'

    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri

        if (uri == "/video") {
            // Header lookups in serveFile use lowercase keys ("range", "if-none-match"), matching
            // how NanoHTTPD stores request header names.
            return serveFile(session.headers, file)
        }

        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
    }
    
    private fun serveFile(headers: Map<String, String>, file: File): Response {
        val fileName = file.name
        // The media type depends only on the .mkv suffix; any other name is labelled video/mp4.
        val mimeType = if (fileName.endsWith(".mkv")) "video/x-matroska" else "video/mp4"

        try {
            // Direct file access
            val raf = RandomAccessFile(file, "r")
            val totalLength = file.length()
            
            // ETag generation
            val etag = Integer.toHexString((file.absolutePath + file.lastModified() + totalLength).hashCode())

            var offset: Long = 0
            // -1 marks an open-ended range such as "bytes=500-" until it is clamped below.
            var end: Long = -1
            var rangeHeader: String? = headers["range"]

            // Parsing Range; a malformed start falls back to offset 0
            if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                rangeHeader = rangeHeader.substring(6)
                val dashIndex = rangeHeader.indexOf('-')

                // Requires at least one character before the dash, so a suffix range like
                // "bytes=-500" keeps offset 0 and end -1 and is served from the start of the file.
                if (dashIndex > 0) {
                    try {
                        offset = rangeHeader.substring(0, dashIndex).toLong()
                        try {
                            val endPart = rangeHeader.substring(dashIndex + 1)
                            if (endPart.isNotEmpty()) {
                                // An unparsable end is ignored, which leaves end at -1 and means
                                // "to the end of the file".
                                end = endPart.toLong()
                            }
                        } catch (ignored: NumberFormatException) {
                        }
                    } catch (ignored: NumberFormatException) {
                        offset = 0
                    }
                }
            }

            // Any Range header reaches this branch, because rangeHeader stays non-null even when
            // it lacks "bytes="; in that case offset stays 0.
            if (rangeHeader != null && offset >= 0) {
                if (offset >= totalLength) {
                    raf.close()
                    val res = newFixedLengthResponse(
                        Response.Status.RANGE_NOT_SATISFIABLE,
                        MIME_PLAINTEXT,
                        ""
                    )
                    res.addHeader("Content-Range", "bytes */$totalLength")
                    res.addHeader("ETag", etag)
                    return res
                }

                // For example, on a 1000-byte file both "bytes=100-" and "bytes=100-5000" give end
                // 999 and dataLen 900.
                if (end < 0 || end >= totalLength) {
                    end = totalLength - 1
                }
                var dataLen = end - offset + 1
                // An end below the offset, such as "bytes=500-100", produces a zero-length body
                // instead of a negative length.
                if (dataLen < 0) dataLen = 0

                // The stream below shares the file's channel and position, so this seek sets where
                // the body starts; the fixed length stops it after dataLen bytes, and closing the
                // stream closes the file.
                raf.seek(offset)
                val input = Channels.newInputStream(raf.channel)

                val response = newFixedLengthResponse(
                    Response.Status.PARTIAL_CONTENT,
                    mimeType,
                    input,
                    dataLen
                )
                response.addHeader("Accept-Ranges", "bytes")
                response.addHeader("Content-Length", "" + dataLen)
                response.addHeader("Content-Range", "bytes $offset-$end/$totalLength")
                response.addHeader("ETag", etag)
                response.addHeader("Access-Control-Allow-Origin", "*")
                response.addHeader("Connection", "keep-alive")

                return response

            } else {
                // The conditional check applies only to unranged requests. A match closes the file
                // and sends 304 with an empty body.
                if (etag == headers["if-none-match"]) {
                    raf.close()
                    return newFixedLengthResponse(
                        Response.Status.NOT_MODIFIED,
                        mimeType,
                        ""
                    )
                }

                // Nothing has seeked on this path, so the channel sits at position 0 and the
                // stream starts at the first byte; totalLength bounds how much is sent.
                val input = Channels.newInputStream(raf.channel)
                val response = newFixedLengthResponse(
                    Response.Status.OK,
                    mimeType,
                    input,
                    totalLength
                )
                response.addHeader("Content-Length", "" + totalLength)
                response.addHeader("ETag", etag)
                response.addHeader("Accept-Ranges", "bytes")
                response.addHeader("Access-Control-Allow-Origin", "*")
                response.addHeader("Connection", "keep-alive")
                
                return response
            }

        } catch (e: Exception) {
            // Failures such as a missing or unreadable file, thrown by the RandomAccessFile
            // constructor, end here.
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Internal Error: ${e.message}")
        }
    }
}
