// Stand-in for the Flutter engine (io.flutter embedding): no Dart runs here. Only what the app calls.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
  val binaryMessenger = BinaryMessenger()
  /** The entrypoint Dart was started at, or null before it was started. */
  var entrypoint: DartEntrypoint? = null
    private set

  fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint) { entrypoint = dartEntrypoint }

  class DartEntrypoint(val dartEntrypointFunctionName: String) {
    companion object {
      @JvmStatic fun createDefault() = DartEntrypoint("main")
    }
  }
}
