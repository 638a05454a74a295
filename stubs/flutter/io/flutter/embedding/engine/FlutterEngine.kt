// Stand-in for the Flutter engine (io.flutter embedding): no Dart runs here. Only what the app calls.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(@Suppress("UNUSED_PARAMETER") context: Context) {
  val dartExecutor = DartExecutor()
  val plugins = Plugins()
  var destroyed = false
    private set

  fun destroy() { destroyed = true }

  /** The plugins added to this engine, one instance per class. */
  class Plugins {
    private val added = ArrayList<Any>()

    fun add(plugin: Any) { if (get(plugin.javaClass) == null) added.add(plugin) }

    fun get(type: Class<*>): Any? = added.firstOrNull { type.isInstance(it) }
  }
}

/** Engines kept by key for the life of the process. */
class FlutterEngineCache private constructor() {
  private val engines = HashMap<String, FlutterEngine>()

  fun get(id: String): FlutterEngine? = engines[id]

  fun put(id: String, engine: FlutterEngine?) {
    if (engine == null) engines.remove(id) else engines[id] = engine
  }

  companion object {
    private val instance = FlutterEngineCache()

    @JvmStatic fun getInstance(): FlutterEngineCache = instance
  }
}
