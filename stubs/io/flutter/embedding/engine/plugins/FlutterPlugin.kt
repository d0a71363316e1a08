// Stands in for Flutter's embedding, which no registry here serves: only what the plug-ins call.
package io.flutter.embedding.engine.plugins

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger

/**
 * Real FlutterPluginBinding also carries engine, textures and assets.
 */
interface FlutterPlugin {
  fun onAttachedToEngine(binding: FlutterPluginBinding)

  fun onDetachedFromEngine(binding: FlutterPluginBinding)

  /** What the engine hands a plug-in when it attaches it. */
  class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}
