/*
 * Answers a single Dart query, whether a VPN appears to be active, by combining two independent
 * checks. The Android connectivity service is asked first for any network with VPN transport. Only
 * if that finds nothing is the device's list of network interfaces scanned for names with common
 * tunnel prefixes. Each check catches its own exceptions and returns false, and the handler adds a
 * third catch, so the reply is always a Boolean success and never an error.
 */
package app.nativeplugin

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.net.NetworkInterface

/**
 * VPN检测插件
 * 通过多种技术检测VPN代理连接
 */
class VpnDetectorPlugin: FlutterPlugin, MethodCallHandler {
  private lateinit var channel: MethodChannel
  /**
   * Held so that hasVpnTransport can reach the connectivity service.
   */
  private lateinit var context: Context

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.ovofun/vpn_detector")
    channel.setMethodCallHandler(this)
    Log.d("VpnDetectorPlugin", "VpnDetectorPlugin attached")
  }

  /**
   * Only the handler is removed; the plugin keeps no other state to release.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    Log.d("VpnDetectorPlugin", "VpnDetectorPlugin detached")
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "isVpnActive" -> {
        // Assigned on every path, including the catch, before it is sent back.
        var isVpn: Boolean
        try {
          // 方法1: 通过ConnectivityManager检测
          isVpn = hasVpnTransport()
          
          // 方法2: 通过网络接口检测
          if (!isVpn) {
            // The interface scan runs only when the connectivity check returned false.
            isVpn = hasVpnInterface()
          }
        } catch (e: Exception) {
          Log.e("VpnDetectorPlugin", "VPN检测异常: ${e.message}")
          isVpn = false
        }
        Log.d("VpnDetectorPlugin", "VPN检测结果: $isVpn")
        result.success(isVpn)
      }
      else -> result.notImplemented()
    }
  }

  /**
   * 通过ConnectivityManager检测VPN传输类型
   */
  fun hasVpnTransport(): Boolean {
    try {
      val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      
      // 检查活动网络
      val activeNetwork = connectivityManager.activeNetwork
      // The active network is checked first. The loop below covers every network anyway, so this
      // step only allows an earlier return.
      if (activeNetwork != null) {
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
          Log.d("VpnDetectorPlugin", "检测到VPN (ConnectivityManager)")
          return true
        }
      }
      
      // 检查所有网络
      for (network in connectivityManager.allNetworks) {
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
          Log.d("VpnDetectorPlugin", "检测到VPN网络 (allNetworks)")
          return true
        }
      }
    } catch (e: Exception) {
      Log.e("VpnDetectorPlugin", "ConnectivityManager检测异常: ${e.message}")
    }
    return false
  }
  
  /**
   * Kept in the companion because it needs no Context, so it can run without a plugin instance.
   */
  companion object {
    /**
     * 通过网络接口检测VPN
     * VPN会创建特定名称的网络接口
     */
    fun hasVpnInterface(): Boolean {
      try {
        // The prefixes are lowercase and interface names are lowercased before matching. For
        // example, "tun0" matches "tun", "ppp0" matches "ppp", and "wlan0" matches none.
        val vpnInterfaceNames = listOf("tun", "ppp", "pptp", "l2tp", "ipsec", "tap")
        
        // The Java API may return null when there are no interfaces. The resulting exception is
        // caught below, and the method then reports false.
        val interfaces = NetworkInterface.getNetworkInterfaces()
        while (interfaces.hasMoreElements()) {
          val networkInterface = interfaces.nextElement()
          val name = networkInterface.name.lowercase()
          
          // 检查接口是否激活且是VPN接口
          if (networkInterface.isUp) {
            for (vpnName in vpnInterfaceNames) {
              if (name.startsWith(vpnName)) {
                Log.d("VpnDetectorPlugin", "检测到VPN接口: $name")
                return true
              }
            }
          }
        }
      } catch (e: Exception) {
        Log.e("VpnDetectorPlugin", "网络接口检测异常: ${e.message}")
      }
      return false
    }
  }
}
