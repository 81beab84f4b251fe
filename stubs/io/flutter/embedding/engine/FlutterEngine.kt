/*
 * Stand-in for Flutter's FlutterEngine (Flutter's Android embedding is not served by any registry
 * reached here): it holds the DartExecutor whose messenger carries the channels.
 */
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Takes no Context, unlike Flutter's constructor.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
