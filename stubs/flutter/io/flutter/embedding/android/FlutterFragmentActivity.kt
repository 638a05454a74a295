// Stand-in for the Flutter engine (io.flutter embedding): no Dart runs here. Only what the app calls.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/** The activity that hosts a Flutter engine: it takes, configures and cleans up the engine. */
open class FlutterFragmentActivity : Activity() {
  private var engine: FlutterEngine? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val e = provideFlutterEngine(this) ?: FlutterEngine(this)
    engine = e
    configureFlutterEngine(e)
  }

  override fun onDestroy() {
    engine?.let {
      cleanUpFlutterEngine(it)
      if (shouldDestroyEngineWithHost()) it.destroy()
    }
    engine = null
    super.onDestroy()
  }

  open fun provideFlutterEngine(context: Context): FlutterEngine? = null

  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

  open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

  open fun shouldDestroyEngineWithHost(): Boolean = true
}
