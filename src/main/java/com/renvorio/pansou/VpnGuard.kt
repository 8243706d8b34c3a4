/*
 * Detects an active VPN and, if one is found, shows a dialog that cannot be dismissed and whose
 * only button exits the app. isVpnActive first asks ConnectivityManager whether the active network
 * has a VPN transport. When that gives no answer or throws, it falls back to scanning network
 * interfaces by name.
 */
package com.renvorio.pansou

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.appcompat.app.AlertDialog
import java.net.NetworkInterface

/** 检测到 VPN 时阻止进入并退出 */
object VpnGuard {
    fun isVpnActive(ctx: Context): Boolean {
        try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            val net = cm.activeNetwork ?: return checkInterfaces()
            val caps = cm.getNetworkCapabilities(net) ?: return checkInterfaces()
            // A network without VPN transport still falls through to the interface scan, so a name
            // match can report true. If there is no ConnectivityManager at all, the result is
            // false without a scan.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true
        } catch (_: Throwable) {}
        return checkInterfaces()
    }

    private fun checkInterfaces(): Boolean {
        try {
            val ifs = NetworkInterface.getNetworkInterfaces() ?: return false
            while (ifs.hasMoreElements()) {
                val i = ifs.nextElement() ?: continue
                // Interfaces that are down are skipped. Names are lowercased, then matched by
                // prefix, or anywhere in the name for "vpn".
                if (!i.isUp) continue
                val n = i.name?.lowercase() ?: ""
                if (n.startsWith("tun") || n.startsWith("ppp") || n.startsWith("pptp") ||
                    n.startsWith("wg") || n.contains("vpn") || n.startsWith("ipsec")) return true
            }
        } catch (_: Throwable) {}
        return false
    }

    fun blockIfVpn(activity: Activity): Boolean {
        if (!isVpnActive(activity)) return false
        AlertDialog.Builder(activity)
            .setTitle("无法使用")
            .setMessage("检测到 VPN / 代理网络，请关闭后再打开乐网盘搜。")
            .setCancelable(false)
            .setPositiveButton("退出") { _, _ -> activity.finishAffinity() }
            .show()
        // true means the blocking dialog is now showing; false means no VPN was found and nothing
        // was displayed.
        return true
    }
}
