/*
 * Tests VPN detection by shaping Robolectric's shadow ConnectivityManager and asking the plug-in
 * over its channel. Each case gives a network capabilities that contain only the VPN transport.
 * One case marks the active network. The other adds a second connected network, so detection must
 * look beyond the active one. The last test checks that detaching removes the channel's handler.
 */
package app.nativeplugin

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class VpnDetectorPluginTest {
  private val messenger = BinaryMessenger()
  private val plugin = VpnDetectorPlugin()
  private lateinit var binding: FlutterPluginBinding
  private lateinit var connectivity: ConnectivityManager

  @Before
  fun attach() {
    val context = RuntimeEnvironment.getApplication()
    // The tests shape the shadow of this manager, taken from the same application the binding
    // carries.
    connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    binding = FlutterPluginBinding(context, messenger)
    plugin.onAttachedToEngine(binding)
  }

  private fun send(method: String) = messenger.send("com.ovofun/vpn_detector", method)!!

  /**
   * The new capabilities start empty, so VPN is their only transport.
   */
  private fun vpn() = ShadowNetworkCapabilities.newInstance().also {
    shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
  }

  @Test
  fun activeNetworkWithVpnTransportIsVpn() {
    // Robolectric supplies a default active network, and it is given the VPN capabilities here.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, vpn())
    assertEquals(true, send("isVpnActive").value)
  }

  @Test
  fun anotherNetworkWithVpnTransportIsVpn() {
    val network = ShadowNetwork.newInstance(42)
    val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED)
    // Registers the extra network as a connected VPN-type network beside the active one.
    shadowOf(connectivity).addNetwork(network, info)
    shadowOf(connectivity).setNetworkCapabilities(network, vpn())
    assertEquals(true, send("isVpnActive").value)
  }

  @Test
  fun detachUnregisters() {
    // A notImplemented reply shows the handler was registered before the detach.
    assertTrue(send("unknown").notImplemented)
    plugin.onDetachedFromEngine(binding)
    assertNull(messenger.send("com.ovofun/vpn_detector", "isVpnActive"))
  }
}
