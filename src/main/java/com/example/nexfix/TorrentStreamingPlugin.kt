/*
 * Bridges a Flutter method channel to a TorrentEngine in both directions. Dart calls are
 * dispatched by name to handlers that check their arguments, call the engine and reply either true
 * or an error code. Engine callbacks are reposted to the main thread and sent back to Dart as
 * method invocations on the same channel. The engine lives in the companion object, so it is
 * shared by every plugin instance and replaced whenever a new instance is constructed in
 * registerWith. Each handler reaches the engine through a safe call, so with no engine a call
 * still replies success without doing anything.
 */
package com.example.nexfix

import android.app.Activity
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class TorrentStreamingPlugin(
    private val activity: Activity,
    private val channel: MethodChannel
) : MethodChannel.MethodCallHandler {

    /**
     * Engine callbacks may arrive on any thread; posting through this handler runs invokeMethod on
     * the main looper, where Flutter channel calls belong.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        // Overwrites the shared companion field, so a later registration switches to a new engine
        // bound to the newer activity and listener; the previous engine is not stopped here.
        torrentEngine = TorrentEngine(activity, TorrentEventListener())
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // These method names form the contract with the Dart side; any other name replies
        // notImplemented.
        when (call.method) {
            "initialize" -> handleInitialize(result)
            "startTorrent" -> handleStartTorrent(call, result)
            "selectFile" -> handleSelectFile(call, result)
            "downloadFile" -> handleDownloadFile(call, result)
            "switchAudioTrack" -> handleSwitchAudioTrack(call, result)
            "pauseTorrent" -> handlePauseTorrent(result)
            "resumeTorrent" -> handleResumeTorrent(result)
            "stopTorrent" -> handleStopTorrent(call, result)
            "getCacheStats" -> handleGetCacheStats(result)
            "clearCache" -> handleClearCache(result)
            else -> result.notImplemented()
        }
    }

    private fun handleInitialize(result: MethodChannel.Result) {
        try {
            torrentEngine?.initialize()
            result.success(true)
        } catch (e: Exception) {
            result.error("INIT_ERROR", "Failed to initialize torrent engine", e.message)
        }
    }

    private fun handleStartTorrent(call: MethodCall, result: MethodChannel.Result) {
        val magnetUri = call.argument<String>("magnetUri")
        
        // Both null and "" are rejected before the engine is reached, so startTorrent only ever
        // receives a non-empty string.
        if (magnetUri.isNullOrEmpty()) {
            result.error("INVALID_MAGNET", "Magnet URI is required", null)
            return
        }

        try {
            torrentEngine?.startTorrent(magnetUri)
            result.success(true)
        } catch (e: Exception) {
            result.error("START_ERROR", "Failed to start torrent", e.message)
        }
    }

    private fun handleSelectFile(call: MethodCall, result: MethodChannel.Result) {
        // A missing index becomes -1 and is rejected with INVALID_INDEX. Only negatives are
        // checked here; the upper bound is left to the engine.
        val fileIndex = call.argument<Int>("fileIndex") ?: -1
        
        if (fileIndex < 0) {
            result.error("INVALID_INDEX", "Valid file index is required", null)
            return
        }

        try {
            torrentEngine?.selectFile(fileIndex)
            result.success(true)
        } catch (e: Exception) {
            result.error("SELECT_ERROR", "Failed to select file", e.message)
        }
    }

    private fun handleDownloadFile(call: MethodCall, result: MethodChannel.Result) {
        result.error("NOT_IMPLEMENTED", "Download file is not yet implemented", null)
    }
    
    private fun handleSwitchAudioTrack(call: MethodCall, result: MethodChannel.Result) {
        result.error("NOT_IMPLEMENTED", "Audio track switching is not yet implemented", null)
    }

    private fun handlePauseTorrent(result: MethodChannel.Result) {
        try {
            torrentEngine?.pauseTorrent()
            result.success(true)
        } catch (e: Exception) {
            result.error("PAUSE_ERROR", "Failed to pause torrent", e.message)
        }
    }

    private fun handleResumeTorrent(result: MethodChannel.Result) {
        try {
            torrentEngine?.resumeTorrent()
            result.success(true)
        } catch (e: Exception) {
            result.error("RESUME_ERROR", "Failed to resume torrent", e.message)
        }
    }

    private fun handleStopTorrent(call: MethodCall, result: MethodChannel.Result) {
        // Omitting deleteCache defaults to true, so a bare stopTorrent call also asks the engine
        // to delete cached data.
        val deleteCache = call.argument<Boolean>("deleteCache") ?: true
        
        try {
            torrentEngine?.stopTorrent(deleteCache)
            result.success(true)
        } catch (e: Exception) {
            result.error("STOP_ERROR", "Failed to stop torrent", e.message)
        }
    }

    private fun handleGetCacheStats(result: MethodChannel.Result) {
        try {
            // With no engine, Dart still receives a map, just an empty one.
            val stats = torrentEngine?.getCacheStats() ?: emptyMap<String, Any>()
            result.success(stats)
        } catch (e: Exception) {
            result.error("STATS_ERROR", "Failed to get cache stats error", e.message)
        }
    }

    private fun handleClearCache(result: MethodChannel.Result) {
        try {
            torrentEngine?.clearCache()
            result.success(true)
        } catch (e: Exception) {
            result.error("CLEAR_ERROR", "Failed to clear cache", e.message)
        }
    }

    /**
     * An inner class so that it can reach its plugin's mainHandler and channel. Each callback
     * wraps its payload in a map keyed by argument name, except onProgress, which forwards the
     * engine's map as it is.
     */
    inner class TorrentEventListener : TorrentEngine.EventListener {
        override fun onStateChanged(state: String) {
            mainHandler.post {
                channel.invokeMethod("onStateChanged", mapOf("state" to state))
            }
        }

        override fun onProgress(progress: Map<String, Any>) {
            mainHandler.post {
                channel.invokeMethod("onProgress", progress)
            }
        }

        override fun onFilesAvailable(files: List<Map<String, Any>>) {
            mainHandler.post {
                channel.invokeMethod("onFilesAvailable", mapOf("files" to files))
            }
        }

        override fun onAudioTracksAvailable(tracks: List<Map<String, Any>>) {
            mainHandler.post {
                channel.invokeMethod("onAudioTracksAvailable", mapOf("tracks" to tracks))
            }
        }

        override fun onVideoReady(videoPath: String, httpUrl: String) {
            mainHandler.post {
                channel.invokeMethod("onVideoReady", mapOf(
                    "videoPath" to videoPath,
                    "httpUrl" to httpUrl
                ))
            }
        }

        /**
         * A null technicalDetails is sent to Dart as a null map entry.
         */
        override fun onError(type: String, message: String, technicalDetails: String?, isRecoverable: Boolean) {
            mainHandler.post {
                channel.invokeMethod("onError", mapOf(
                    "type" to type,
                    "message" to message,
                    "technicalDetails" to technicalDetails,
                    "isRecoverable" to isRecoverable
                ))
            }
        }
    }

    companion object {
        private const val CHANNEL_NAME = "com.nexfix/torrent_streaming"
        /**
         * Being static, the engine outlives any single plugin instance, and each new instance's
         * init block overwrites it.
         */
        private var torrentEngine: TorrentEngine? = null
        
        /**
         * Called from MainActivity.configureFlutterEngine. The channel is created first because
         * the plugin needs it to send events, and the same plugin then becomes the handler for
         * incoming calls.
         */
        fun registerWith(flutterEngine: FlutterEngine, activity: Activity) {
            val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)
            channel.setMethodCallHandler(TorrentStreamingPlugin(activity, channel))
        }
    }
}
