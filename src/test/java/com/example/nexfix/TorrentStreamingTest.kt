/*
 * Drives MainActivity's torrent channel end to end with libtorrent4j against a local seeding
 * swarm. The companion writes seeded random files into a temporary folder, runs stubs/swarm over
 * them once per class, and reads one magnet per folder or file. Each test initializes the session,
 * starts a magnet and awaits the platform's calls to Dart, such as onFilesAvailable, onVideoReady,
 * onError and onStateChanged. It then checks the local HTTP server, the cache folder or the state
 * sequence. @After stops the torrent, and tests that need the native library are skipped on
 * machines other than x86_64.
 */
package com.example.nexfix

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.Random
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/**
 * 1 048 576 bytes.
 */
private const val MIB = 1024 * 1024

@RunWith(NexfixTestRunner::class)
class TorrentStreamingTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity)

    @After
    fun stop() {
        // Without deleteCache, a stop empties the cache, as stopKeepsOrClearsTheCache shows, so
        // each test starts with an empty cache.
        dart.call(TORRENT, "stopTorrent")
    }

    /** Starts the libtorrent session, which only the x86_64 machines can. */
    private fun initialize(): File {
        // assumeTrue marks the test as skipped, not failed, on other architectures.
        assumeTrue("no Linux Arm build of libtorrent4j exists", System.getProperty("os.arch") in setOf("amd64", "x86_64"))
        assertEquals(true, dart.call(TORRENT, "initialize").value)
        return File(activity.filesDir, "torrent_cache")
    }

    private fun start(folder: String) =
        dart.call(TORRENT, "startTorrent", mapOf("magnetUri" to magnets[folder])).also { assertEquals(true, it.value) }

    @Test
    fun callsItCannotServeAreRefused() {
        assertEquals("INVALID_MAGNET", dart.call(TORRENT, "startTorrent", mapOf("magnetUri" to "")).code)
        assertEquals("INVALID_INDEX", dart.call(TORRENT, "selectFile", emptyMap<String, Any>()).code)
        assertEquals("NOT_IMPLEMENTED", dart.call(TORRENT, "downloadFile").code)
        assertEquals("NOT_IMPLEMENTED", dart.call(TORRENT, "switchAudioTrack").code)
        // Without initialize, a well-formed magnet reports NO_SESSION through an onError call to
        // Dart rather than as this call's error.
        dart.call(TORRENT, "startTorrent", mapOf("magnetUri" to "magnet:?xt=urn:btih:0"))
        assertEquals("NO_SESSION", (dart.torrent("onError").single().value as Map<*, *>)["type"])
    }

    @Test
    fun initializeStartsSessionAndCache() {
        val cache = initialize()
        // initialize sends exactly one onStateChanged, IDLE.
        assertEquals(listOf("IDLE"), dart.states())
        assertTrue(cache.isDirectory)
        // The hash is not hexadecimal, so the start fails with START_ERROR through onError.
        dart.call(TORRENT, "startTorrent", mapOf("magnetUri" to "magnet:?xt=urn:btih:nothex"))
        assertEquals("START_ERROR", (dart.torrent("onError").single().value as Map<*, *>)["type"])
    }

    @Test
    fun singleVideoIsSelectedAndStreamed() {
        val cache = initialize()
        start("single")
        val files = dart.await("onFilesAvailable")["files"] as List<*>
        assertEquals(listOf("movie.mp4", "movie.srt"), files.map { (it as Map<*, *>)["name"] })
        // Map equality is type-sensitive: index must be an Int and size a Long, 12 × 1 048 576 =
        // 12 582 912.
        assertEquals(mapOf("index" to 0, "name" to "movie.mp4", "size" to 12L * MIB, "path" to "single/movie.mp4",
            "isVideo" to true, "isSubtitle" to false), files[0])
        val ready = dart.await("onVideoReady")
        assertEquals(listOf("IDLE", "INITIALIZING", "FETCHING_METADATA", "DOWNLOADING"), dart.states())
        assertTrue(dart.torrent("onProgress").isNotEmpty())
        assertEquals(File(cache, "single/movie.mp4").absolutePath, ready["videoPath"])
        // The server listens on fixed port 8888, whatever the torrent.
        assertEquals("http://127.0.0.1:8888/video", ready["httpUrl"])
        val part = httpGet(ready["httpUrl"] as String, "bytes=100-199")
        assertEquals(206, part.status)
        // The served bytes are compared with the seeded file in data, not with the cache copy.
        assertArrayEquals(File(data, "single/movie.mp4").readBytes().copyOfRange(100, 200), part.body)
    }

    @Test
    fun severalVideosWaitForSelection() {
        initialize()
        start("double")
        val files = dart.await("onFilesAvailable")["files"] as List<*>
        // With two videos the state stops at SELECTING_FILES and does not reach DOWNLOADING until
        // selectFile is called.
        assertEquals(listOf("IDLE", "INITIALIZING", "FETCHING_METADATA", "SELECTING_FILES"), dart.states())
        val second = files[1] as Map<*, *>
        assertEquals("a.mkv", second["name"])
        // The index is taken from the listed file rather than assumed to be 1.
        assertEquals(true, dart.call(TORRENT, "selectFile", mapOf("fileIndex" to second["index"])).value)
        assertTrue(dart.await("onVideoReady")["videoPath"].toString().endsWith("double/a.mkv"))
    }

    @Test
    fun torrentWithoutVideoIsReported() {
        initialize()
        start("novideo")
        assertEquals("NO_VIDEO", dart.await("onError")["type"])
        // Although small.mkv is written to this folder, only small.srt is listed.
        assertEquals(listOf("small.srt"), (dart.torrent("onFilesAvailable").single().value as Map<*, *>)["files"]
            .let { it as List<*> }.map { (it as Map<*, *>)["name"] })
    }

    @Test
    fun pauseAndResume() {
        initialize()
        start("pause")
        dart.call(TORRENT, "pauseTorrent")
        dart.call(TORRENT, "resumeTorrent")
        // Only the last three states are checked, because IDLE and the start states come before
        // them.
        assertEquals(listOf("DOWNLOADING", "PAUSED", "DOWNLOADING"), dart.states().takeLast(3))
    }

    @Test
    fun cacheStatsCountTheCache() {
        val cache = initialize()
        File(cache, "sub").mkdirs()
        File(cache, "sub/part").writeBytes(ByteArray(MIB))
        File(cache, "top").writeBytes(ByteArray(MIB))
        // 2 MiB, one of them in a subfolder, out of 200 MiB gives 2 × 100 / 200 = 1 percent as an
        // Int.
        assertEquals(mapOf("currentSize" to 2L * MIB, "maxSize" to 200L * MIB, "usedPercent" to 1,
            "cachePath" to cache.absolutePath), dart.call(TORRENT, "getCacheStats").value)
    }

    @Test
    fun stopKeepsOrClearsTheCache() {
        val cache = initialize()
        // With no moov atom the engine waits up to 30 s, its server already up; a stop ends that stream.
        start("nomoov")
        // Connections are refused until the server is up, so each try is wrapped in runCatching; a
        // one-byte range keeps the probe small.
        assertTrue(dart.runFor(30_000) { runCatching { httpGet("http://127.0.0.1:8888/video", "bytes=0-0") }.isSuccess })
        dart.call(TORRENT, "stopTorrent", mapOf("deleteCache" to false))
        // Taking the time here lets the final wait cover 31 s from this stop, past the 30 s wait
        // that the nomoov stream would otherwise sit through.
        val stopped = System.currentTimeMillis()
        start("stop")
        val ready = dart.await("onVideoReady")
        assertEquals(true, dart.call(TORRENT, "stopTorrent", mapOf("deleteCache" to false)).value)
        assertEquals("STOPPED", dart.states().last())
        // After a stop the server refuses connections, so the GET throws.
        assertTrue(runCatching { httpGet(ready["httpUrl"] as String) }.isFailure)
        assertTrue(File(ready["videoPath"] as String).exists())
        dart.call(TORRENT, "stopTorrent")
        // A stop without deleteCache: false empties the cache, which includes the video that was
        // just kept.
        assertEquals(0, cache.list()!!.size)
        File(cache, "left").writeText("x")
        dart.call(TORRENT, "clearCache")
        // clearCache empties the folder but keeps the folder itself.
        assertTrue(cache.isDirectory)
        assertEquals(0, cache.list()!!.size)
        // If 31 s have already passed, millis is negative and runFor returns at once; otherwise
        // any late onVideoReady from nomoov would show in the next assertion.
        dart.runFor(31_000 - (System.currentTimeMillis() - stopped))
        assertEquals(listOf(ready), dart.torrent("onVideoReady").map { it.value })
    }

    @Test
    fun cacheIsTrimmedOldestFirstWhileDownloading() {
        val cache = initialize()
        // A single-file torrent, so its video lands at the top of the cache.
        start("trim.mp4")
        val video = File(dart.await("onVideoReady")["videoPath"] as String)
        val old = File(cache, "old.bin")
        // setLength makes a 201 MiB file without writing it, which alone passes the 200 MiB limit.
        RandomAccessFile(old, "rw").use { it.setLength(201L * MIB) }
        // An mtime of 0 makes it the oldest file in the cache.
        old.setLastModified(0)
        val nested = File(cache, "sub/big.bin").apply { parentFile.mkdirs() }
        RandomAccessFile(nested, "rw").use { it.setLength(201L * MIB) }
        assertTrue(dart.runFor(12_000) { !old.exists() })
        // The file in a subfolder stays even though it alone keeps the cache over 200 MiB.
        assertTrue(nested.exists())
        // A single-file torrent's video lies at the top level too: a newer file goes, the video stays.
        val newer = File(cache, "newer.bin")
        RandomAccessFile(newer, "rw").use { it.setLength(200L * MIB) }
        // 3 600 000 ms puts its mtime an hour ahead, newer than the video, so oldest-first order
        // reaches the video before it; yet the video must stay.
        newer.setLastModified(System.currentTimeMillis() + 3_600_000)
        assertTrue(dart.runFor(12_000) { !newer.exists() })
        assertTrue(video.exists())
    }

    companion object {
        /**
         * Shared by every test in the class and deleted in stopSwarm.
         */
        private val data: File = Files.createTempDirectory("swarm").toFile()
        private var swarm: Process? = null

        /**
         * One folder or file a test, as a session left behind by an earlier test finds peers of its own torrents
         * (libtorrent's local service discovery) and can then miss the seeder's.
         */
        private val magnets: Map<String, String> by lazy {
            // A fixed seed makes the files' contents the same on every run.
            val random = Random(1)
            fun write(path: String, size: Int, moov: Boolean = false) = File(data, path).apply {
                parentFile.mkdirs()
                // "moov" is written 1000 bytes before the end; for a 12 MiB file that is offset 12
                // 581 912.
                writeBytes(ByteArray(size).also { random.nextBytes(it); if (moov) "moov".toByteArray().copyInto(it, size - 1000) })
            }
            for (folder in listOf("single", "pause", "stop")) write("$folder/movie.mp4", 12 * MIB, moov = true)
            write("trim.mp4", 12 * MIB, moov = true)
            write("nomoov/movie.mp4", 12 * MIB)
            write("single/movie.srt", 100)
            write("double/a.mkv", 11 * MIB)
            write("double/b.mp4", 13 * MIB, moov = true)
            write("novideo/small.mkv", MIB)
            write("novideo/small.srt", 100)
            // Sorted names: double, nomoov, novideo, pause, single, stop, trim.mp4. The i-th line
            // read is paired with the i-th name, so the swarm must print its magnets in argument
            // order.
            val folders = data.list()!!.sorted()
            val process = ProcessBuilder(listOf("stubs/swarm") + folders.map { File(data, it).path })
                .redirectError(ProcessBuilder.Redirect.INHERIT).start()
            swarm = process
            val reader = process.inputStream.bufferedReader()
            // readLine gives null if the swarm exits early, and that fails here rather than
            // leaving a null magnet behind.
            folders.associateWith { reader.readLine() ?: error("stubs/swarm printed no magnet") }
        }

        @AfterClass
        @JvmStatic
        fun stopSwarm() {
            // waitFor makes sure the process has ended before its folders are deleted.
            swarm?.apply { destroy(); waitFor() }
            data.deleteRecursively()
        }
    }
}
