// Stand-in for the Flutter engine (io.flutter embedding): no Dart runs here, no codec, no threads of its
// own; all in memory. A caller plays the Dart side through BinaryMessenger.
package io.flutter.plugin.common

/**
 * The messages between native code and Dart. Native code registers handlers through the channels;
 * the Dart side is played with [callNative], [sentToDart] and [listen].
 */
class BinaryMessenger {
  internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
  internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

  /** Each call that native code sent to Dart with invokeMethod, in order. */
  val sentToDart = ArrayList<SentCall>()

  data class SentCall(val channel: String, val method: String, val arguments: Any?)

  /** Delivers [method] on [channel] to the handler set there last; the reply fills in once answered. */
  fun callNative(channel: String, method: String, arguments: Any? = null): Reply {
    val reply = Reply()
    val handler = methodHandlers[channel] ?: return reply.also { it.notImplemented() }
    handler.onMethodCall(MethodCall(method, arguments), reply)
    return reply
  }

  /** Listens on the event channel [channel]; the list receives each event sent to its sink. */
  fun listen(channel: String): List<Any?> {
    val events = ArrayList<Any?>()
    streamHandlers[channel]?.onListen(null, object : EventChannel.EventSink {
      override fun success(event: Any?) { events.add(event) }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        events.add(Reply.Error(errorCode, errorMessage))
      }
      override fun endOfStream() {}
    })
    return events
  }

  /** A method call's reply: a success value, an error, or not implemented, answered once. */
  class Reply : MethodChannel.Result {
    data class Error(val code: String, val message: String?)

    data object NotImplemented

    @Volatile var answered = false
      private set
    @Volatile var value: Any? = null
      private set

    private fun answer(v: Any?) {
      synchronized(this) {
        check(!answered) { "Reply already submitted" }
        answered = true
        value = v
      }
    }

    override fun success(result: Any?) = answer(result)

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
      answer(Error(errorCode, errorMessage))

    override fun notImplemented() = answer(NotImplemented)
  }
}

class MethodCall(val method: String, val arguments: Any?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler?) {
    if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
  }

  fun invokeMethod(method: String, arguments: Any?) {
    messenger.sentToDart.add(BinaryMessenger.SentCall(name, method, arguments))
  }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface EventSink {
    fun success(event: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun endOfStream()
  }

  interface StreamHandler {
    fun onListen(arguments: Any?, events: EventSink?)
    fun onCancel(arguments: Any?)
  }

  fun setStreamHandler(handler: StreamHandler?) {
    if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
  }
}
