// Stands in for Flutter's embedding, which no registry here serves: only what the plug-ins call.
package io.flutter.plugin.common

/** A call of [method] with [arguments], a map from argument name to value, or null. */
class MethodCall(val method: String, val arguments: Any?) {
  /** The argument under [key], or null when there is none or no arguments at all. */
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
