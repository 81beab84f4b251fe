/*
 * Streams a torrent's video through a local HTTP server while a libtorrent4j session downloads it,
 * and reports each step to an EventListener as state strings, maps and errors. initialize sets up
 * the cache directory and the session, and it must run before startTorrent. startTorrent blocks
 * while it fetches magnet metadata, lists the video and subtitle files, and then either picks a
 * lone video itself or waits for selectFile. selectFile starts the download with file and piece
 * priorities, then starts a one-second progress thread and a five-second cache-trimming thread for
 * the run; these threads read the handle, selection and torrent info fields that the caller's
 * thread writes. Once enough data has arrived, the progress thread starts the server and reports
 * the stream URL, and stopTorrent ends the run.
 */
package com.example.nexfix

import android.content.Context
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean
import org.libtorrent4j.Priority
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo

/**
 * Holds at most one active torrent, tracked through lastTorrentHandle. startTorrent and selectFile
 * do blocking waits of up to 60 s and 1 s on whatever thread calls them, and listener callbacks
 * may arrive from that thread or from the background threads.
 */
class TorrentEngine(
    private val context: Context,
    private val eventListener: EventListener
) {
    companion object {
        private const val TAG = "TorrentEngine"
        // Limit torrent cache to 200MB
        private const val MAX_CACHE_SIZE_BYTES = 200L * 1024 * 1024
    }
    
    /**
     * The shown code sends these states: IDLE, INITIALIZING, FETCHING_METADATA, SELECTING_FILES,
     * DOWNLOADING, PAUSED and STOPPED. Errors carry a type key such as NO_METADATA or SELECT_ERROR
     * and an isRecoverable flag; only INIT_ERROR and the session checks pass false.
     */
    interface EventListener {
        fun onStateChanged(state: String)
        fun onProgress(progress: Map<String, Any>)
        fun onFilesAvailable(files: List<Map<String, Any>>)
        fun onVideoReady(videoPath: String, httpUrl: String)
        fun onAudioTracksAvailable(tracks: List<Map<String, Any>>)
        fun onError(type: String, message: String, technicalDetails: String?, isRecoverable: Boolean)
    }
    
    private var sessionManager: SessionManager? = null
    /**
     * This is a var because each run gets a fresh AtomicBoolean, and the background threads of
     * earlier runs keep the old instance.
     */
    private var isRunning = AtomicBoolean(false)
    private var torrentServer: TorrentServer? = null
    private var currentMagnetUri: String = ""

    /**
     * Set by selectFile and cleared by stopTorrent. notifyVideoReady compares it by identity to
     * tell whether its torrent is still the current one.
     */
    private var lastTorrentHandle: TorrentHandle? = null
    private var torrentInfo: TorrentInfo? = null
    /**
     * Stays -1 until a file is chosen, and notifyVideoReady ignores the torrent while it is out of
     * range.
     */
    private var selectedFileIndex: Int = -1
    private var cacheDir: File? = null
    /**
     * Ensures onVideoReady fires once per run, and only stopTorrent resets it.
     */
    private var videoReadyNotified = false
    
    fun initialize() {
        try {
            // Setup cache directory
            cacheDir = File(context.filesDir, "torrent_cache").apply {
                if (!exists()) {
                    mkdirs()
                    Log.i(TAG, "Created torrent cache directory: $absolutePath")
                }
            }
            
            // Settings pack
            val settingsPack = SettingsPack()
            
            // Connection limits
            settingsPack.connectionsLimit(200)
            
            // Streaming settings
            settingsPack.activeDownloads(4)
            settingsPack.activeSeeds(4)
            settingsPack.downloadRateLimit(0) // Unlimited
            settingsPack.uploadRateLimit(256 * 1024) // 256 KiB/s upload limit
            
            Log.i(TAG, "Initializing SessionManager...")
            sessionManager = SessionManager()
            sessionManager?.start()
            Log.i(TAG, "Applying settings pack...")
            sessionManager?.applySettings(settingsPack)

            // Give session a moment to initialize
            Thread.sleep(1000)
            
            Log.i(TAG, "TorrentEngine initialized successfully")
            Log.i(TAG, "Cache dir: ${cacheDir?.absolutePath}")
            
            eventListener.onStateChanged("IDLE")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize TorrentEngine", e)
            Log.e(TAG, "Error details: ${e.javaClass.simpleName} - ${e.message}")
            e.printStackTrace()
            // The listener hears of the failure first, and then the exception is rethrown so the
            // caller also sees it. In that case sessionManager may be set or still null.
            eventListener.onError(
                "INIT_ERROR",
                "Failed to initialize torrent engine",
                e.message ?: "Unknown error",
                false
            )
            throw e
        }
    }
    
    fun startTorrent(uri: String) {
        // A null session means initialize never ran or failed, so the method returns here without
        // touching any state.
        val session = sessionManager ?: run {
            eventListener.onError("NO_SESSION", "Session not initialized", null, false)
            return
        }
        
        currentMagnetUri = uri
        
        try {
            eventListener.onStateChanged("INITIALIZING")
            Log.i(TAG, "Starting torrent from magnet URI: $uri")
            
            // Fetch metadata using synchronous fetchMagnet
            eventListener.onStateChanged("FETCHING_METADATA")
            Log.i(TAG, "Fetching magnet metadata with 60s timeout...")
            
            // This blocks until the metadata arrives or the 60-second timeout passes. It gets the
            // cache directory as its working location, and the !! relies on initialize having set
            // it.
            val data = session.fetchMagnet(uri, 60, cacheDir!!)
            
            if (data == null || data.isEmpty()) {
                Log.e(TAG, "Failed to fetch metadata: empty response")
                Log.e(TAG, "This usually means:")
                Log.e(TAG, "  1. No peers/seeders available for this magnet")
                Log.e(TAG, "  2. Trackers are unreachable")
                Log.e(TAG, "  3. Network/firewall blocking torrent traffic")
                eventListener.onError(
                    "NO_METADATA",
                    "Could not fetch torrent metadata",
                    "No peers found or trackers unreachable. Try: 1) Different magnet link, 2) Check internet connection, 3) Disable VPN/firewall temporarily",
                    true
                )
                return
            }
            
            Log.i(TAG, "Metadata fetched successfully, size: ${data.size} bytes")
            torrentInfo = TorrentInfo.bdecode(data)
            Log.i(TAG, "TorrentInfo decoded, files: ${torrentInfo!!.numFiles()}")
            
            // Extract file list
            val files = extractFiles(torrentInfo!!)
            Log.i(TAG, "Extracted ${files.size} files (videos + subtitles)")
            
            // Notify UI of available files and subtitles
            eventListener.onFilesAvailable(files)

            val videoFiles = files.filter { (it["isVideo"] as? Boolean) == true }
            val subtitleFiles = files.filter { (it["isSubtitle"] as? Boolean) == true }

            Log.i(TAG, "Found ${videoFiles.size} video(s) and ${subtitleFiles.size} subtitle(s)")

            // This picks one of three branches: exactly one qualifying video plays at once, two or
            // more hand the choice to the UI, and none is reported as a recoverable error. A small
            // video under 10 MiB is never listed, so it counts as none.
            if (videoFiles.size == 1) {
                // Single video: start it right away
                val videoIdx = videoFiles[0]["index"] as Int
                Log.i(TAG, "Auto-selecting single video file at index $videoIdx")
                selectFile(videoIdx)
            } else if (videoFiles.size > 1) {
                // Several videos: let the user choose
                Log.i(TAG, "Multiple video files, waiting for user selection")
                eventListener.onStateChanged("SELECTING_FILES")
            } else {
                Log.e(TAG, "No video files found in torrent!")
                eventListener.onError("NO_VIDEO", "No video files found", "This torrent doesn't contain any video files", true)
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error starting torrent: ${e.javaClass.simpleName}", e)
            Log.e(TAG, "Error message: ${e.message}")
            Log.e(TAG, "Stack trace:", e)
            
            // The error detail is chosen by matching words in the exception message. A message
            // such as "Connection timeout" hits the timeout case first, since the checks run in
            // order.
            val errorMsg = when {
                e.message?.contains("timeout", ignoreCase = true) == true -> 
                    "Timeout after 60s. The magnet link may have no active seeders."
                e.message?.contains("connect", ignoreCase = true) == true -> 
                    "Cannot connect to torrent network. Check internet connection."
                else -> e.message ?: "Unknown error - check logcat for details"
            }
            
            eventListener.onError("START_ERROR", "Failed to start torrent", errorMsg, true)
        }
    }
    
    private fun extractFiles(ti: TorrentInfo): List<Map<String, Any>> {
        val files = mutableListOf<Map<String, Any>>()
        val fileStorage = ti.files()
        
        // Each map keeps the torrent's own file index, so selectFile can use the index directly
        // against the torrent's file table.
        for (i in 0 until fileStorage.numFiles()) {
            val path = fileStorage.filePath(i)
            val size = fileStorage.fileSize(i)
            val name = File(path).name
            val isVideo = isVideoFile(path)
            val isSubtitle = isSubtitleFile(path)
            
            // Include video files (size > 10MB) or subtitle files (any size)
            if ((isVideo && size > 10 * 1024 * 1024) || isSubtitle) {
                files.add(mapOf(
                    "index" to i,
                    "name" to name,
                    "size" to size,
                    "path" to path,
                    "isVideo" to isVideo,
                    "isSubtitle" to isSubtitle
                ))
            }
        }
        
        // Sort by video priority first then size (largest video first)
        return files.sortedWith(compareByDescending<Map<String, Any>> { it["isVideo"] as Boolean }.thenByDescending { it["size"] as Long })
    }
    
    private fun isVideoFile(fileName: String): Boolean {
        // The delimiter default gives "" when the name has no dot. A name like "Movie.MKV" yields
        // "mkv", and "Show.S01/readme" yields "S01/readme", which matches nothing.
        val ext = fileName.lowercase().substringAfterLast('.', "")
        return ext in listOf("mkv", "mp4", "avi", "mov", "wmv", "flv", "m4v")
    }
    
    private fun isSubtitleFile(fileName: String): Boolean {
        val ext = fileName.lowercase().substringAfterLast('.', "")
        return ext in listOf("srt", "vtt", "ass", "ssa", "sub")
    }
    
    fun selectFile(fileIndex: Int) {
        val sess = sessionManager ?: return
        val ti = torrentInfo ?: return
        
        try {
            selectedFileIndex = fileIndex
            
            // Set priorities - selected file DEFAULT, all subtitles TOP_PRIORITY, the rest ignored
            val priorities = Priority.array(Priority.IGNORE, ti.numFiles())
            priorities[fileIndex] = Priority.DEFAULT
            // This loop runs after the selected index is set, so a subtitle passed in as fileIndex
            // ends up at TOP_PRIORITY rather than DEFAULT.
            for (i in 0 until ti.numFiles()) {
                val path = ti.files().filePath(i)
                if (isSubtitleFile(path)) {
                    priorities[i] = Priority.TOP_PRIORITY
                    Log.i(TAG, "Auto-selecting subtitle file index: $i")
                }
            }
            
            // Start downloading the torrent
            sess.download(ti, cacheDir!!)
            
            // Wait a moment for handle creation
            Thread.sleep(1000)
            
            // Get handle
            lastTorrentHandle = sess.find(ti.infoHash())
            // If the handle is still missing after the one-second wait, the method returns without
            // an event, so no DOWNLOADING state is sent.
            if (lastTorrentHandle == null || !lastTorrentHandle!!.isValid) {
                Log.e(TAG, "Could not find torrent handle after creating download")
                return
            }
            
            val handle = lastTorrentHandle!!
            
            handle.prioritizeFiles(priorities)
            
            // Set sequential download for video streaming
            handle.setFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD)
            
            // Prioritize header and footer pieces of the selected file
            try {
                val fileStart = ti.files().fileOffset(fileIndex)
                val fileSize = ti.files().fileSize(fileIndex)
                val pieceLen = ti.pieceLength()
                
                // Example with 1 MiB pieces: a file that starts at byte offset 10 MiB and is 500.5
                // MiB long covers pieces 10 to 510. It gets a head of 30 pieces, pieces 10..40,
                // and a foot of 40 pieces, pieces 470..510.
                val fileStartIndex = (fileStart / pieceLen).toInt()
                val fileEndIndex = ((fileStart + fileSize) / pieceLen).toInt()
                
                // Priority head region (start of file) for MP4 header parsing (~30MB)
                val headBytes = 30L * 1024L * 1024L
                // The clamp bounds the count by pieces, not bytes. With 16 KiB pieces, 30 MiB
                // would be 1920 pieces, which is cut to 500, or about 8 MiB. With 8 MiB pieces the
                // 3 computed pieces are raised to 10.
                val headPieceCount = (headBytes / pieceLen).toInt().coerceIn(10, 500)
                
                // Priority foot region (end of file) - larger for videos since the moov atom may be at the end
                val footBytes = if (isVideoFile(ti.files().filePath(fileIndex))) 40L * 1024L * 1024L else 5L * 1024L * 1024L
                val footPieceCount = (footBytes / pieceLen).toInt().coerceIn(5, 500)
                
                val headPriorityEnd = minOf(fileStartIndex + headPieceCount, fileEndIndex)
                // Both loops use inclusive ranges. On a file shorter than head plus foot, the two
                // ranges overlap and simply mark the same pieces twice.
                for (i in fileStartIndex..headPriorityEnd) {
                    handle.piecePriority(i, Priority.TOP_PRIORITY)
                }
                
                // The maxOf keeps the foot from reaching back before the file's first piece when
                // the file is smaller than the foot region.
                val footStartIndex = maxOf(fileStartIndex, fileEndIndex - footPieceCount)
                for (i in footStartIndex..fileEndIndex) {
                    handle.piecePriority(i, Priority.TOP_PRIORITY)
                }
                Log.i(TAG, "Prioritized pieces: head $fileStartIndex..$headPriorityEnd, foot $footStartIndex..$fileEndIndex")
            } catch (e: Exception) {
                Log.e(TAG, "Error prioritizng pieces", e)
            }
            
            // Each run has its own flag, so a new selection keeps the running threads, and those of a
            // stopped run end even when a new run starts before their next check.
            if (!isRunning.get()) {
                isRunning = AtomicBoolean(true)
                // Both threads capture the flag created on the previous line, so a later
                // stopTorrent on this run stops exactly these two threads.
                startProgressMonitoring()
                enforceCacheLimit()
            }
            eventListener.onStateChanged("DOWNLOADING")
            Log.i(TAG, "Started downloading file index: $fileIndex")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error selecting file", e)
            eventListener.onError("SELECT_ERROR", "Failed to select file", e.message, true)
        }
    }
    
    private fun startProgressMonitoring() {
        val running = isRunning
        Thread {
            while (running.get()) {
                val handle = lastTorrentHandle
                if (handle != null && handle.isValid) {
                    try {
                        // progress() is a fraction. A value of 0.1234 is sent as about 12.34, and
                        // the rates are passed on as the session reports them.
                        val status = handle.status()
                        
                        val progressMap = mapOf(
                            "progress" to (status.progress() * 100).toDouble(),
                            "downloadSpeed" to status.downloadPayloadRate(),
                            "uploadSpeed" to status.uploadPayloadRate(),
                            "seeds" to status.numSeeds(),
                            "peers" to status.numPeers(),
                            "state" to status.state().toString()
                        )
                        
                        eventListener.onProgress(progressMap)
                        
                        // Notify when video is ready: either >2MB downloaded OR >=0.5% done
                        val readyByBytes = status.totalDone() > 2 * 1024 * 1024
                        val readyByProgress = status.progress() >= 0.005
                        if (!videoReadyNotified && (readyByBytes || readyByProgress)) {
                            // This runs on the monitor thread, so progress reports stop while it
                            // waits for the MP4 index, for up to 30 s.
                            notifyVideoReady(handle)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error in monitoring loop", e)
                    }
                }
                // The loop sleeps even after an error, so a failing handle gets at most one retry
                // per second.
                Thread.sleep(1000)
            }
        }.start()
    }
    
    private fun notifyVideoReady(handle: TorrentHandle) {
        if (videoReadyNotified) return
        
        try {
            // The torrent info is re-read from the handle rather than taken from the field, and a
            // missing one ends the attempt for this tick.
            val ti = handle.torrentFile() ?: return
            
            if (selectedFileIndex < 0 || selectedFileIndex >= ti.numFiles()) return
            
            val filePath = ti.files().filePath(selectedFileIndex)
            // The path is resolved against the cache directory, the same save path that selectFile
            // passed to the download.
            val videoFile = File(cacheDir, filePath)
            
            Log.i(TAG, "=== VIDEO READY ===")
            Log.i(TAG, "File path: ${videoFile.absolutePath}")
            
            // The ready flag is left unset here, so the monitor thread tries again on its next
            // one-second pass.
            if (!videoFile.exists()) {
                Log.e(TAG, "ERROR: File does not exist yet!")
                return
            }
            
            // Start HTTP server if not already running
            if (torrentServer == null || !torrentServer!!.isAlive) {
                try {
                    torrentServer?.stop()
                    torrentServer = TorrentServer("127.0.0.1", 8888, videoFile)
                    torrentServer?.start()
                    Log.i(TAG, "✅ HTTP server started")
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Failed to start HTTP server", e)
                    eventListener.onError("SERVER_ERROR", "Failed to start video server", e.message, true)
                    return
                }
            }
            
            // Compute URL after server started
            val streamUrl = "http://127.0.0.1:8888/video"
            
            // If file is MP4 wait for moov atom to be available before starting playback
            val lowerName = videoFile.name.lowercase()
            // Only .mp4 and .m4v names get the index wait, and other containers go straight to the
            // report.
            if (lowerName.endsWith(".mp4") || lowerName.endsWith(".m4v")) {
                if (!hasMoovAtom(videoFile)) {
                    Log.i(TAG, "MP4 detected but moov atom not found yet - waiting up to 30s for footer to download")
                    var waitMs = 0
                    val maxWait = 30_000
                    // This makes up to 30 checks one second apart, each reading up to 4 MiB.
                    // Playback is offered even if moov never appears; a stop or another
                    // torrent's handle ends the wait.
                    while (waitMs < maxWait && handle === lastTorrentHandle && !hasMoovAtom(videoFile)) {
                        Thread.sleep(1000)
                        waitMs += 1000
                    }
                    if (hasMoovAtom(videoFile)) {
                        Log.i(TAG, "moov atom found; proceeding to start server")
                    } else {
                        Log.w(TAG, "moov atom still not found after waiting; proceeding anyway")
                    }
                }
            }

            Log.i(TAG, "📺 Video URL: $streamUrl")
            
            // Nothing is reported for a torrent that was stopped or replaced meanwhile.
            if (handle !== lastTorrentHandle) return
            // The flag is set only after the identity check, so a stopped or replaced run never
            // marks the new run as notified.
            videoReadyNotified = true
            eventListener.onVideoReady(videoFile.absolutePath, streamUrl)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error notifying video ready", e)
        }
    }
    
    /**
     * Without a handle, the PAUSED state is still reported, though nothing is paused.
     */
    fun pauseTorrent() {
        lastTorrentHandle?.pause()
        eventListener.onStateChanged("PAUSED")
    }
    
    fun resumeTorrent() {
        lastTorrentHandle?.resume()
        eventListener.onStateChanged("DOWNLOADING")
    }
    
    /**
     * After a stop, startTorrent and then selectFile are needed again, because the handle and the
     * server are gone and a new run flag is created.
     */
    fun stopTorrent(deleteCache: Boolean) {
        // Clearing isRunning first lets this run's monitor and cache threads exit at their next
        // check, within 1 s and 5 s respectively.
        isRunning.set(false)
        videoReadyNotified = false
        // The server is stopped before the handle is removed. The null lets notifyVideoReady start
        // a fresh server on the next run.
        torrentServer?.stop()
        torrentServer = null
        
        // Setting the field to null also ends any moov wait still running in notifyVideoReady,
        // since that wait checks the handle's identity.
        lastTorrentHandle?.let { handle -> sessionManager?.remove(handle) }
        lastTorrentHandle = null
        
        if (deleteCache) {
            clearCache()
        }
        
        eventListener.onStateChanged("STOPPED")
    }
    
    fun getCacheStats(): Map<String, Any> {
        val size = calculateCacheSize()
        return mapOf(
            "currentSize" to size,
            "maxSize" to MAX_CACHE_SIZE_BYTES,
            "usedPercent" to ((size.toDouble() / MAX_CACHE_SIZE_BYTES) * 100).toInt(),
            "cachePath" to (cacheDir?.absolutePath ?: "")
        )
    }
    
    private fun calculateCacheSize(): Long {
        // This walks subfolders too, so it includes multi-file torrents' folders that the trimming
        // thread does not list. Without a cache directory the result is 0.
        return cacheDir?.walkTopDown()?.filter { it.isFile }?.map { it.length() }?.sum() ?: 0L
    }
    
    fun clearCache() {
        // The directory is recreated right away, so later downloads and fetches still find their
        // save path.
        cacheDir?.deleteRecursively()
        cacheDir?.mkdirs()
        Log.i(TAG, "Cache cleared")
    }

    private fun hasMoovAtom(file: File): Boolean {
        return try {
            val fileLength = file.length()
            if (fileLength <= 0) return false
            // Example: a 1.5 MiB file is read whole from offset 0, while a 700 MiB file is read
            // from 696 MiB to the end.
            val scanSize = minOf(4 * 1024 * 1024L, fileLength) // scan last 4MB
            RandomAccessFile(file, "r").use { raf ->
                raf.seek(fileLength - scanSize)
                val buffer = ByteArray(scanSize.toInt())
                raf.readFully(buffer)
                // ISO-8859-1 maps each byte to exactly one char, so the search finds the four
                // ASCII bytes "moov" anywhere in the raw window.
                val text = String(buffer, Charsets.ISO_8859_1)
                text.contains("moov")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error scanning file for moov atom", e)
            false
        }
    }

    private fun enforceCacheLimit() {
        // Run a simple periodic cleaner to avoid cache exceeding MAX_CACHE_SIZE_BYTES
        val running = isRunning
        Thread {
            try {
                while (running.get()) {
                    try {
                        // With no cache directory the thread ends for good rather than sleeping.
                        val dir = cacheDir ?: return@Thread
                        // Only top-level files are listed, oldest modification time first, so
                        // files inside a torrent's subfolder are never trimmed here.
                        val files = dir.listFiles()?.filter { it.isFile }?.sortedBy { it.lastModified() } ?: emptyList<File>()
                        val totalSize = files.sumOf { it.length() }
                        // A single-file torrent keeps its video at the top level: it counts but stays.
                        val streamed = torrentInfo?.let { File(dir, it.files().filePath(selectedFileIndex)) }
                        // Example: files totalling 230 MiB, with an oldest 20 MiB file and then a
                        // 15 MiB file. Deleting the first leaves 210 MiB, still over the 200 MiB
                        // limit, and deleting the second leaves 195 MiB, so the loop stops.
                        if (totalSize > MAX_CACHE_SIZE_BYTES) {
                            Log.i(TAG, "Cache size $totalSize > limit $MAX_CACHE_SIZE_BYTES, trimming oldest files")
                            var freed = 0L
                            for (f in files) {
                                // Oldest files are deleted first, all but the streamed video, until
                                // the remaining total is at or below the limit. A failed delete
                                // frees nothing and the loop moves on.
                                if (totalSize - freed <= MAX_CACHE_SIZE_BYTES) break
                                if (f == streamed) continue
                                val size = f.length()
                                if (f.delete()) {
                                    freed += size
                                    Log.i(TAG, "Deleted cached file ${f.name}, freed $size bytes")
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error enforcing cache limit", e)
                    }
                    // The five-second pause also sets how long a stopped run's cleaner may take to
                    // notice its flag.
                    Thread.sleep(5000)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Cache enforcement thread stopped", e)
            }
        }.start()
    }
}
