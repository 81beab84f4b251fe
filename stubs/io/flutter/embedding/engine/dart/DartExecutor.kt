/*
 * Stand-in for Flutter's DartExecutor (Flutter's Android embedding is not served by any registry
 * reached here): it gives the engine's one BinaryMessenger.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
