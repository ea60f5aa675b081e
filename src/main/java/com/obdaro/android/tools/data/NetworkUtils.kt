/*
 * Answers two device network questions: the local address of the chosen IP family, and whether the
 * active network is Wi-Fi.
 */
package com.obdaro.android.tools.data

import android.content.Context
import android.net.ConnectivityManager
import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkUtils {
    /** The first non-loopback address of this device (IPv4 or IPv6), or "" when there is none. */
    @JvmStatic
    fun getIPAddress(useIPv4: Boolean): String =
        NetworkInterface.getNetworkInterfaces().toList()
            .flatMap { it.inetAddresses.toList() }
            .filter { !it.isLoopbackAddress && (it is Inet4Address) == useIPv4 }
            .map { it.hostAddress.substringBefore('%') }
            .firstOrNull()
            .orEmpty()

    @JvmStatic
    @Suppress("DEPRECATION")
    fun onWifi(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Null when there is no active network, which gives false.
        val info = manager.activeNetworkInfo
        return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
    }
}
