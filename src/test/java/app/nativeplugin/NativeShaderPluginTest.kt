/*
 * Tests the shader plug-in through the messenger by sending calls on its channel and checking the
 * Reply's value, error code or notImplemented flag. Each test gets a freshly attached plug-in and
 * a temporary "shaders" folder holding two small files. Together the tests pin down the call
 * order: applyShaders answers NOT_INITIALIZED until initialize succeeds, and both dispose and
 * detach return the plug-in to that state.
 */
package app.nativeplugin

import android.os.Build

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeShaderPluginTest {
  @get:Rule val folder = TemporaryFolder()

  private val messenger = BinaryMessenger()
  private val plugin = NativeShaderPlugin()
  private lateinit var binding: FlutterPluginBinding
  private lateinit var shaders: String

  @Before
  fun attach() {
    binding = FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
    plugin.onAttachedToEngine(binding)
    // The folder must exist before newFile can create files inside it.
    shaders = folder.newFolder("shaders").path
    folder.newFile("shaders/blur.glsl").writeText("blur")
    folder.newFile("shaders/tint.glsl").writeText("tint")
  }

  /**
   * A null reply means no handler is registered. Tests that expect that case call the messenger
   * directly instead.
   */
  private fun send(method: String, arguments: Map<String, Any?>? = null) =
    messenger.send("com.ovofun/native_shader", method, arguments)!!

  /**
   * The vararg of String? lets a test pass null names. Texture id and mode are fixed at 1.
   */
  private fun apply(vararg files: String?) =
    send("applyShaders", mapOf("textureId" to 1, "mode" to 1, "shaderDirectory" to shaders, "shaderFiles" to files.toList()))

  @Test
  fun reportsSupportAndPlatformInfo() {
    assertEquals(true, send("isSupported").value)
    val info = send("getPlatformInfo").value as Map<*, *>
    assertEquals("Android", info["platform"])
    assertEquals(Build.VERSION.SDK_INT, info["apiLevel"])
    // Comparing the exact key set makes any added or dropped field fail.
    assertEquals(setOf("platform", "apiLevel", "device", "model", "manufacturer", "openglVersion"), info.keys)
  }

  @Test
  fun initializeChecksTheDirectory() {
    assertEquals(true, send("initialize", mapOf("shaderDirectory" to shaders)).value)
    assertEquals("INVALID_ARGUMENT", send("initialize", mapOf()).errorCode)
    assertEquals("DIRECTORY_NOT_FOUND", send("initialize", mapOf("shaderDirectory" to "$shaders/none")).errorCode)
    // A path that exists but is a file answers success false, not an error code.
    assertEquals(false, send("initialize", mapOf("shaderDirectory" to "$shaders/blur.glsl")).value)
  }

  @Test
  fun applyShadersNeedsArgumentsAndLoadedShaders() {
    assertEquals("NOT_INITIALIZED", apply("blur.glsl").errorCode)
    send("initialize", mapOf("shaderDirectory" to shaders))
    assertEquals("INVALID_ARGUMENT", send("applyShaders", mapOf("textureId" to 1, "mode" to 1)).errorCode)
    assertEquals(true, apply("tint.glsl", null, "blur.glsl").value)
    // A name that is not loaded answers success false rather than an error.
    assertEquals(false, apply("blur.glsl", "missing.glsl").value)
  }

  @Test
  fun clearShadersNeedsAManager() {
    assertEquals("INVALID_ARGUMENT", send("clearShaders").errorCode)
    // With no manager, clearShaders answers false instead of an error.
    assertEquals(false, send("clearShaders", mapOf("textureId" to 1)).value)
    send("initialize", mapOf("shaderDirectory" to shaders))
    apply("blur.glsl")
    assertEquals(true, send("clearShaders", mapOf("textureId" to 1)).value)
  }

  @Test
  fun disposeDropsTheManager() {
    assertEquals(true, send("dispose").value)
    send("initialize", mapOf("shaderDirectory" to shaders))
    assertEquals(true, send("dispose").value)
    assertEquals("NOT_INITIALIZED", apply("blur.glsl").errorCode)
  }

  @Test
  fun detachUnregistersAndDropsTheManager() {
    // A notImplemented reply proves the handler is registered before the detach.
    assertTrue(send("unknown").notImplemented)
    send("initialize", mapOf("shaderDirectory" to shaders))
    plugin.onDetachedFromEngine(binding)
    assertNull(messenger.send("com.ovofun/native_shader", "isSupported"))
    plugin.onAttachedToEngine(binding)
    // Reattaching does not restore the earlier initialize.
    assertEquals("NOT_INITIALIZED", apply("blur.glsl").errorCode)
  }
}
