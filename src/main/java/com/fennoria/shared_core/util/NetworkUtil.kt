/*
 * Answers connectivity questions through ConnectivityManager, with two paths in each method. On
 * Android Q and later it reads the active Network's capabilities; on older releases it reads the
 * older activeNetworkInfo. No state is kept, and every call queries the system service again.
 */
package com.fennoria.shared_core.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build

object NetworkUtil {
    // ネットワーク繋がってる？
    fun isNetworkAvailable(context: Context?): Boolean {
        // A null context is reported as offline rather than throwing.
        if (context == null) {
            return false
        }
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // No active network, or no capabilities for it, counts as unavailable.
            val activeNetwork: Network = cm.activeNetwork ?: return false
            val networkCapabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false
            // Only Wi-Fi, cellular, Ethernet and Bluetooth transports count; a network with none
            // of these returns false.
            when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
                else -> false
            }
        } else {
            // Before Q, any connected active network counts, whatever its type.
            val info = cm.activeNetworkInfo
            (info != null && info.isConnected)
        }
    }

    // モバイルネットワーク経由か？
    fun isMobileNetwork(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val network = cm.activeNetwork ?: return false
            val capabilities = cm.getNetworkCapabilities(network) ?: return false
            // On Q and later only the cellular transport is checked; the older path also requires
            // the network to be connected.
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        } else {
            val networkInfo = cm.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnected
                    && networkInfo.type == ConnectivityManager.TYPE_MOBILE
        }
    }

    /**
     * A null context gives "Unknown". On Q and later a missing network gives "NoConnection". On
     * older releases a missing info gives "Unknown", but a present, disconnected one gives
     * "NoConnection".
     */
    fun getNetworkTypeText(context: Context?): String {
        if (context == null) {
            return "Unknown"
        }
        val net = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val activeNetwork = net.activeNetwork ?: return "NoConnection"
            val networkCapabilities = net.getNetworkCapabilities(activeNetwork) ?: return "NoConnection"
            // The order decides ties: a network reporting both Wi-Fi and cellular is labelled
            // "WiFi".
            return when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile"
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "Bluetooth"
                else -> "Others"
            }
        } else {
            val info = net.activeNetworkInfo ?: return "Unknown"
            if (!info.isConnected) {
                return "NoConnection"
            }
            // Unlisted legacy types keep their numeric type in the label, in the form "Others(n)".
            return when (info.type) {
                ConnectivityManager.TYPE_WIFI ->
                    "WiFi"
                ConnectivityManager.TYPE_MOBILE ->
                    "Mobile"
                else ->
                    "Others(" + info.type + ")"
            }
        }
    }
}
