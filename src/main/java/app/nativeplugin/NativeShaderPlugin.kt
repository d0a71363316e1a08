/*
 * Exposes shader control to Dart over one method channel, dispatching each incoming call by method
 * name to a nullable ShaderManager held in a field. "initialize" must succeed first: it validates
 * the directory argument and builds the manager, and until then "applyShaders" answers
 * NOT_INITIALIZED. "clearShaders", "dispose" and engine detachment work directly on the manager's
 * shaderCache and textureShaders collections instead of calling a method on it. Every branch
 * answers through its Result exactly once, either with a success value or with a coded error, and
 * caught exceptions become error codes.
 */
package app.nativeplugin

import shader.ShaderManager

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.File

/**
 * Flutter plugin that initializes, applies, clears and disposes shaders
 * through a [ShaderManager] over the "com.ovofun/native_shader" channel.
 */
class NativeShaderPlugin: FlutterPlugin, MethodCallHandler {
  /**
   * Set in onAttachedToEngine, which must run before any call reaches onMethodCall.
   */
  private lateinit var channel: MethodChannel
  private lateinit var context: Context
  /**
   * Null until "initialize" builds a manager, and null again after "dispose" or detachment. Each
   * handler either re-checks it or copies it into a local first.
   */
  private var shaderManager: ShaderManager? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.ovofun/native_shader")
    channel.setMethodCallHandler(this)
    Log.d("NativeShaderPlugin", "NativeShaderPlugin attached")
  }

  /**
   * The handler is unhooked first so no call arrives while the manager is torn down. The same two
   * collections are then emptied as in the "dispose" branch.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    val manager = shaderManager
    if (manager != null) {
      manager.shaderCache.clear()
      manager.textureShaders.clear()
      Log.d("ShaderManager", "Shader manager disposed")
    }
    shaderManager = null
    Log.d("NativeShaderPlugin", "NativeShaderPlugin detached")
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "initialize" -> {
        val shaderDirectory = call.argument<String>("shaderDirectory")
        try {
          if (shaderDirectory == null) {
            result.error("INVALID_ARGUMENT", "shaderDirectory is null", null)
            return
          }
          val dir = File(shaderDirectory)
          // A missing path is rejected before any manager is built, so a previously created
          // manager stays in place.
          if (!dir.exists()) {
            result.error("DIRECTORY_NOT_FOUND", "Shader directory not found: $shaderDirectory", null)
            return
          }
          // The new manager replaces any earlier one even if initialize() then returns false.
          // Later "applyShaders" calls therefore pass the null check and reach this instance.
          shaderManager = ShaderManager(context, shaderDirectory)
          // The fallback to false only matters if the field were null. Otherwise the reply is
          // exactly what initialize() returns.
          val initialized = shaderManager?.initialize() ?: false
          Log.d("NativeShaderPlugin", "Shader manager initialized: $initialized")
          result.success(initialized)
        } catch (e: Exception) {
          Log.e("NativeShaderPlugin", "Failed to initialize shader manager", e)
          result.error("INIT_ERROR", e.message, null)
        }
      }
      
      "isSupported" -> {
        try {
          // The reply is true on every device; the API level only appears in the log.
          Log.d("NativeShaderPlugin", "Shader supported: true (API ${Build.VERSION.SDK_INT})")
          result.success(true)
        } catch (e: Exception) {
          Log.e("NativeShaderPlugin", "Failed to check shader support", e)
          result.error("CHECK_ERROR", e.message, null)
        }
      }
      
      "applyShaders" -> {
        val textureId = call.argument<Int>("textureId")
        val mode = call.argument<Int>("mode")
        val shaderDirectory = call.argument<String>("shaderDirectory")
        val shaderFiles = call.argument<List<String?>>("shaderFiles")
        try {
          // All four arguments must be present, and they are checked before the manager is.
          // Missing arguments are therefore reported as INVALID_ARGUMENT even when nothing has
          // been initialized.
          if (textureId == null || mode == null || shaderDirectory == null || shaderFiles == null) {
            result.error("INVALID_ARGUMENT", "Missing required arguments", null)
            return
          }
          if (shaderManager == null) {
            result.error("NOT_INITIALIZED", "Shader manager not initialized", null)
            return
          }
          // The shader file list is passed on as received, and it may contain null entries.
          val applied = shaderManager?.applyShaders(textureId, mode, shaderFiles) ?: false
          Log.d("NativeShaderPlugin", "Apply shaders (textureId: $textureId, mode: $mode): $applied")
          result.success(applied)
        } catch (e: Exception) {
          Log.e("NativeShaderPlugin", "Failed to apply shaders", e)
          result.error("APPLY_ERROR", e.message, null)
        }
      }
      
      "clearShaders" -> {
        val textureId = call.argument<Int>("textureId")
        try {
          if (textureId == null) {
            result.error("INVALID_ARGUMENT", "textureId is null", null)
            return
          }
          // The field is copied into a local so the same instance is checked and used.
          val manager = shaderManager
          var cleared = false
          if (manager != null) {
            try {
              // cleared becomes true whenever remove returns without throwing, even if textureId
              // had no entry. With no manager the reply is false, not an error.
              manager.textureShaders.remove(textureId)
              Log.d("ShaderManager", "Cleared shaders for texture $textureId")
              cleared = true
            } catch (e: Exception) {
              Log.e("ShaderManager", "Failed to clear shaders", e)
            }
          }
          Log.d("NativeShaderPlugin", "Clear shaders (textureId: $textureId): $cleared")
          result.success(cleared)
        } catch (e: Exception) {
          Log.e("NativeShaderPlugin", "Failed to clear shaders", e)
          result.error("CLEAR_ERROR", e.message, null)
        }
      }
      
      "dispose" -> {
        try {
          val manager = shaderManager
          if (manager != null) {
            manager.shaderCache.clear()
            manager.textureShaders.clear()
            Log.d("ShaderManager", "Shader manager disposed")
          }
          // The reply is true even when no manager existed, so repeated "dispose" calls all
          // succeed.
          shaderManager = null
          Log.d("NativeShaderPlugin", "Shader manager disposed")
          result.success(true)
        } catch (e: Exception) {
          Log.e("NativeShaderPlugin", "Failed to dispose shader manager", e)
          result.error("DISPOSE_ERROR", e.message, null)
        }
      }
      
      "getPlatformInfo" -> {
        try {
          // 获取 OpenGL ES 版本
          val openglVersion = try {
            // The inner try falls back to "Unknown", so failing to read the GL ES version does not
            // fail the whole call.
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val configurationInfo = activityManager.deviceConfigurationInfo
            configurationInfo.glEsVersion
          } catch (e: Exception) {
            "Unknown"
          }
          
          // Values are only Strings and Ints, which the standard method codec can send to Dart as
          // a map.
          val info = mapOf(
            "platform" to "Android",
            "apiLevel" to Build.VERSION.SDK_INT,
            "device" to Build.DEVICE,
            "model" to Build.MODEL,
            "manufacturer" to Build.MANUFACTURER,
            "openglVersion" to openglVersion
          )
          Log.d("NativeShaderPlugin", "Platform info: $info")
          result.success(info)
        } catch (e: Exception) {
          Log.e("NativeShaderPlugin", "Failed to get platform info", e)
          result.error("INFO_ERROR", e.message, null)
        }
      }
      
      else -> {
        result.notImplemented()
      }
    }
  }
}
