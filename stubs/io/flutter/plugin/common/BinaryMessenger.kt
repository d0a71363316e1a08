// Stands in for Flutter's embedding, which no registry here serves: it keeps each channel's handler
// and lets the engine's side send a call and get back the handler's answer.
package io.flutter.plugin.common

/**
 * Unlike Flutter's BinaryMessenger interface, which carries encoded ByteBuffers with reply
 * callbacks, this class calls the handler directly and returns the Reply.
 */
class BinaryMessenger {
  private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

  fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
    if (handler == null) handlers.remove(channel) else handlers[channel] = handler
  }

  /** Sends [method] with [arguments] to the handler on [channel]; null when none is registered. */
  fun send(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply? {
    val handler = handlers[channel] ?: return null
    return Reply().also { handler.onMethodCall(MethodCall(method, arguments), it) }
  }

  /** A handler's answer: a success [value], an error's [errorCode] and [errorMessage], or [notImplemented]. */
  class Reply : MethodChannel.Result {
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
      value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
      this.errorCode = errorCode
      this.errorMessage = errorMessage
    }

    override fun notImplemented() {
      notImplemented = true
    }

    override fun toString() = when {
      notImplemented -> "not implemented"
      errorCode != null -> "error $errorCode: $errorMessage"
      else -> "$value"
    }
  }
}
