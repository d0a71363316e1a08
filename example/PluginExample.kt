/*
 * Drives both plug-ins the way an engine would, through the messenger: it attaches them, sends
 * every shader method and then the VPN query, prints each reply, and detaches them. The shader
 * calls keep the order the plug-in needs. initialize loads the directory before applyShaders uses
 * it, and dispose comes last.
 */
import app.nativeplugin.NativeShaderPlugin
import app.nativeplugin.VpnDetectorPlugin

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.io.File

/**
 * Does the Flutter engine's part: attaches both plug-ins and sends what a Flutter app sends,
 * printing each reply. Run: mvn -q test -Dtest=PluginExample -DshaderDirectory=PATH
 */
@RunWith(RobolectricTestRunner::class)
class PluginExample {
  @Test
  fun run() {
    val shaderDirectory = System.getProperty("shaderDirectory")
    val messenger = BinaryMessenger()
    val binding = FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
    val plugins = listOf(NativeShaderPlugin(), VpnDetectorPlugin())
    plugins.forEach { it.onAttachedToEngine(binding) }

    // Prints "method: reply". The Reply's toString gives the value, the error code with its
    // message, or "not implemented". A channel with no handler prints null.
    fun send(channel: String, method: String, arguments: Map<String, Any?>? = null) =
      println("$method: ${messenger.send(channel, method, arguments)}")

    val shader = "com.ovofun/native_shader"
    // list() gives null when the path is not a listable directory, and orEmpty turns that into no
    // files. Sorting by name fixes the order in which the shaders are applied.
    val files = File(shaderDirectory).list()?.sorted().orEmpty()
    send(shader, "isSupported")
    send(shader, "getPlatformInfo")
    send(shader, "initialize", mapOf("shaderDirectory" to shaderDirectory))
    send(shader, "applyShaders", mapOf("textureId" to 1, "mode" to 1, "shaderDirectory" to shaderDirectory, "shaderFiles" to files))
    send(shader, "clearShaders", mapOf("textureId" to 1))
    send(shader, "dispose")
    send("com.ovofun/vpn_detector", "isVpnActive")
    // Detaching unregisters both channels, so any later send would get null.
    plugins.forEach { it.onDetachedFromEngine(binding) }
  }
}
