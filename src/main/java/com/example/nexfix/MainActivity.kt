/*
 * Hosts the Flutter UI and connects native features to its engine: the generated plugins, the
 * shared Cast context, the torrent streaming channel and a picture-in-picture bridge. The PiP
 * bridge has two halves. A method channel lets Dart enter PiP or ask whether it is supported. An
 * event channel keeps its listener's sink in a field, and the activity's PiP callback uses that
 * sink to push each mode change back to Dart. Mode changes reach Dart only while a listener is
 * subscribed.
 */
package com.example.nexfix

import android.app.PictureInPictureParams
import android.content.res.Configuration
import android.os.Build
import android.util.Rational
import com.google.android.gms.cast.framework.CastContext
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity: FlutterFragmentActivity() {
    private val PIP_CHANNEL = "com.nexfix/pip"
    private val PIP_EVENTS  = "com.nexfix/pip_events"
    /**
     * Set when Dart starts listening on PIP_EVENTS and cleared on cancel; while it is null, PiP
     * mode changes are not forwarded.
     */
    private var pipEventSink: EventChannel.EventSink? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        CastContext.getSharedInstance(applicationContext)
        TorrentStreamingPlugin.registerWith(flutterEngine, this)

        // ── PiP MethodChannel ──────────────────────────────────────────────
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PIP_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "enterPiPMode" -> {
                        // PictureInPictureParams and this overload of enterPictureInPictureMode
                        // need API 26 (O), so older devices answer false instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Expects [width, height] from Dart. For example, [21, 9] gives
                            // Rational(21, 9), while toInt truncates fractions, so [2.35, 1]
                            // becomes 2:1.
                            val ratio = call.argument<List<Number>>("aspectRatio")
                            val params = if (ratio != null && ratio.size >= 2) {
                                PictureInPictureParams.Builder()
                                    .setAspectRatio(Rational(ratio[0].toInt(), ratio[1].toInt()))
                                    .build()
                            } else {
                                // A missing list or one with fewer than two numbers falls back to
                                // 16:9.
                                PictureInPictureParams.Builder()
                                    .setAspectRatio(Rational(16, 9))
                                    .build()
                            }
                            // Replies with the Boolean returned by the system call, so Dart learns
                            // whether PiP was actually entered.
                            result.success(enterPictureInPictureMode(params))
                        } else {
                            result.success(false)
                        }
                    }
                    "isPiPAvailable" -> result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    else             -> result.notImplemented()
                }
            }

        // ── PiP Event Channel — notifies Flutter of mode changes ──────────
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, PIP_EVENTS)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    pipEventSink = events
                }
                override fun onCancel(arguments: Any?) {
                    pipEventSink = null
                }
            })
    }

    // Called automatically by Android when PiP mode changes
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Sends the new mode as a bool on the event stream; with no listener the change is
        // dropped.
        pipEventSink?.success(isInPictureInPictureMode)
    }
}
