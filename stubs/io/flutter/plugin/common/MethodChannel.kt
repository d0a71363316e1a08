// Stands in for Flutter's embedding, which no registry here serves: only what the plug-ins call.
package io.flutter.plugin.common

/** A named channel on [messenger] whose calls go to one handler. */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  /** Registers [handler] for this channel's calls; null unregisters. */
  fun setMethodCallHandler(handler: MethodCallHandler?) {
    // Flutter wraps the handler in a codec; this stores it directly.
    messenger.setMessageHandler(name, handler)
  }

  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
  }
}
