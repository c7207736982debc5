/*
 * Runs a VpnService that turns a JSON configuration into an Android tunnel interface and hands its
 * file descriptor to a Nebula instance created through Constellation. Intents reach onStartCommand
 * by action: "start" takes a config, goes foreground and calls startVpn; "stop" tears everything
 * down and deletes the saved config; a null action, the VpnService action or "reconnect" restore
 * the last config saved to private storage. startVpn builds routes, DNS and excluded apps on a
 * Builder, establishes it, starts Nebula, then registers the network callback and power receiver
 * that stopVpn later removes. Status is only changed through setStatus, which keeps the
 * notification in step and broadcasts the new value to this app's own package.
 */
package com.galravan.cloud

import app.vpn.NotificationSupport
import app.vpn.UnderlayNetworkCallback
import app.vpn.WindowCompat
import app.vpn.VpnStateReceiver

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.system.OsConstants

import constellation.Constellation
import constellation.Nebula

import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address

class NebulaVPNService : VpnService() {
    /**
     * Set by establish() in startVpn. Once its descriptor is detached for Nebula, closing it no
     * longer closes the tunnel fd; stopping Nebula is what ends the tunnel.
     */
    var vpnInterface: ParcelFileDescriptor? = null
    @JvmField var nebula: Nebula? = null
    /**
     * One of "disconnected", "connecting", "connected" or "error" in the shown code. It is only
     * reassigned inside setStatus, so every change is logged and broadcast.
     */
    @JvmField var status = "disconnected"
    /**
     * Holds the fully configured Builder from the last startVpn; it stays null when config was
     * null, and startVpn then reports "error".
     */
    var vpnBuilder: Builder? = null
    /**
     * The config Nebula is started with. startVpn may overwrite it with the exit-node version
     * returned by enableExitNode, so it can differ from the text written to the saved file.
     */
    var config: String? = null
    /**
     * Stamped with the wall-clock time in milliseconds each time startVpn reaches "connected".
     */
    @JvmField var lastReconnectTime = 0L

    /**
     * Bound to the main looper, so rebindRunnable runs on the main thread.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * When this is true, both stop paths remove rebindRunnable from the handler. The runnable
     * clears the flag itself when it runs, so a later stop does not try to cancel it again.
     */
    @JvmField var backgroundRetryScheduled = false
    /**
     * True only after startForeground succeeded in promoteToForeground. setStatus updates the
     * ongoing notification only while this is set, and removeFromForeground always resets it.
     */
    @JvmField var foreground = false
    /**
     * Guards register and unregister of powerStateReceiver so each happens at most once per
     * connection; unregisterReceiver throws for a receiver that is not registered.
     */
    var powerReceiverRegistered = false
    val powerStateReceiver = VpnStateReceiver(this, 2)

    // Runs when a scheduled rebind after an underlay change fires
    @JvmField val rebindRunnable = Runnable {
        backgroundRetryScheduled = false
        wakeNebula("rebind")
    }

    var connectivityManager: ConnectivityManager? = null
    var networkCallback: UnderlayNetworkCallback? = null
    /**
     * Baseline taken by computeUnderlayFingerprint whenever the network callback is registered.
     */
    @JvmField var underlayFingerprint: String? = null

    override fun onDestroy() {
        // super.onDestroy() runs before cleanup here, so the callback unregister and stopVpn still
        // run after the framework teardown.
        Constellation.logInfo("VPN service being destroyed")
        super.onDestroy()
        try {
            // networkCallback is null after a "stop" action, so this only unregisters when the
            // service is destroyed without one. unregisterNetworkCallback throws for a callback
            // that was never registered, for example when startVpn failed early, and that is
            // caught below.
            networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
        } catch (e: Exception) {
            logErrorWithException("Failed to unregister network callback", e)
        }
        stopVpn()
        Constellation.logInfo("VPN service destroyed")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Constellation.logInfo("VPN service command received action=${intent?.action} startId=$startId")
        // Looked up on every command because the fields start null and later methods (fingerprint,
        // DNS push, callback registration) read connectivityManager rather than fetching it again.
        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // The callback is created once and reused. The "stop" branch nulls it, so the next command
        // builds a fresh one.
        if (networkCallback == null) {
            networkCallback = UnderlayNetworkCallback(this)
        }

        when (intent?.action) {
            // A null action also covers a null intent, since intent?.action is null then. Both
            // mean a system restart, which can only proceed from the saved config.
            null -> startFromSystem("system start")
            "start" -> {
                val vpnConfig = intent?.getStringExtra("config")
                if (vpnConfig != null) {
                    config = vpnConfig
                    Constellation.logInfo("VPN start requested with config length=${vpnConfig.length}")
                    // Foreground is entered before startVpn so the "Connecting" notification
                    // exists before setStatus tries to update it.
                    promoteToForeground()
                    startVpn()

                    // startVpn runs synchronously, so status already reflects its outcome here.
                    // Only a config that reached "connected" is saved, which keeps a failing
                    // config from being replayed on later system starts.
                    if (status == "connected") {
                        try {
                            // The original text from the intent is written, not the exit-node
                            // version startVpn may have put in config. A restore therefore applies
                            // enableExitNode again from scratch.
                            openFileOutput(SAVED_CONFIG_FILENAME, MODE_PRIVATE).use { output ->
                                output.write(vpnConfig.toByteArray(Charsets.UTF_8))
                            }
                            Constellation.logDebug("Saved VPN configuration for always-on restarts length=${vpnConfig.length}")
                        } catch (e: Exception) {
                            logErrorWithException("Failed to save VPN configuration for always-on restarts", e)
                        }
                    }
                } else {
                    // Passing null gives a log line of just the message followed by " - ".
                    logErrorWithException("VPN start requested but no config provided", null)
                    setStatus("error")
                }
            }
            "stop" -> {
                Constellation.logInfo("VPN stop requested")
                // The pending rebind is cancelled first so it cannot wake Nebula after teardown
                // begins.
                if (backgroundRetryScheduled) {
                    handler.removeCallbacks(rebindRunnable)
                    backgroundRetryScheduled = false
                    Constellation.logDebug("Pending rebind cancelled")
                }
                try {
                    networkCallback?.let {
                        connectivityManager?.unregisterNetworkCallback(it)
                        Constellation.logDebug("Network callback unregistered")
                    }
                    // Nulled even if unregister threw, so onDestroy will not try to unregister the
                    // same callback again.
                    networkCallback = null
                } catch (e: Exception) {
                    logErrorWithException("Failed to unregister network callback", e)
                }
                try {
                    val savedConfigFile = File(filesDir, SAVED_CONFIG_FILENAME)
                    // Deleting the saved config makes later system starts (null or VpnService
                    // action, "reconnect") find nothing and stopSelf. An explicit stop therefore
                    // stays stopped.
                    if (savedConfigFile.exists() && savedConfigFile.delete()) {
                        Constellation.logDebug("Saved VPN configuration cleared")
                    }
                } catch (e: Exception) {
                    logErrorWithException("Failed to clear saved VPN configuration", e)
                }

                stopVpn()
            }
            "status" -> {
                Constellation.logDebug("Status request received current_status=$status")
                // Calls setStatus with the unchanged value. Nothing new is logged or posted, but
                // the status broadcast is sent again, which is what the requester gets back.
                setStatus(status)
            }
            "tunnelStatus" -> {
                Constellation.logDebug("Tunnel status request received")
                // Default reply used when there is no Nebula instance or tunnelStatus returns null
                // or throws.
                var statusJson = "{\"tunnels\":[]}"
                try {
                    statusJson = nebula?.tunnelStatus ?: statusJson
                } catch (e: Exception) {
                    logErrorWithException("Failed to get tunnel status", e)
                }

                val tunnelIntent = Intent("com.galravan.cloud.VPN_TUNNEL_STATUS")
                // setPackage limits delivery to receivers inside this app.
                tunnelIntent.setPackage(packageName)
                tunnelIntent.putExtra("TunnelStatus", statusJson)
                try {
                    sendBroadcast(tunnelIntent)
                    Constellation.logDebug("Tunnel status broadcast sent length=${statusJson.length}")
                } catch (e: Exception) {
                    logErrorWithException("Failed to send tunnel status broadcast", e)
                }
            }
            "android.net.VpnService" -> {
                // The action the system uses when it starts a VPN service itself, for example
                // always-on. It is handled like a null action.
                startFromSystem("system start")
            }
            "reconnect" -> {
                Constellation.logInfo("VPN reconnect requested from notification")
                // Sent by the Reconnect action that setStatus attaches to the "Disconnected"
                // notification. It restores from the saved file, because that notification is only
                // posted when a saved config exists.
                startFromSystem("notification reconnect")
            }
            else -> Constellation.logWarn("Unknown action received action=${intent?.action}")
        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it. Restarts come through the explicit actions above.
        return START_NOT_STICKY
    }


    fun startVpn() {
        val logPath = File(filesDir, "log.txt").absolutePath
        // Log rotation starts on every attempt, before any config checks, so even failed starts
        // log to log.txt.
        Constellation.startLogRotation(logPath)
        Constellation.logInfo("Starting VPN preparation")

        // This updates the foreground notification text to "Connecting" when promoteToForeground
        // has already run.
        setStatus("connecting")

        try {
            // The let block yields the configured Builder, or null when config is null. That null
            // is checked right after the try.
            vpnBuilder = config?.let {
                // Extract exit node IP from config
                val exitNodeIP = try {
                    // A missing key gives "", and so does a throw. "" or "nil" both mean no exit
                    // node below.
                    Constellation.getValueFromJSON(it, "cstln_config_via_ip") ?: ""
                } catch (e: Exception) {
                    logDebugMessage("Exit node IP not found in config, using empty string")
                    ""
                }
                logDebugMessage("Exit node IP from config via_ip=$exitNodeIP")
                
                logDebugMessage("Extracting client IP from configuration")
                val clientIP = Constellation.getClientIP(it)
                Constellation.logInfo("Client IP extracted ip=$clientIP")

                // Enable exit node routing if configured
                val finalConfig = if (exitNodeIP.isNotEmpty() && exitNodeIP.lowercase() != "nil") {
                    Constellation.logInfo("Enabling exit node routing via ip=$exitNodeIP")
                    // The rewritten config is stored in the field because Nebula is later started
                    // from config, not from finalConfig.
                    Constellation.enableExitNode(it, exitNodeIP).also { updatedConfig ->
                        config = updatedConfig
                        Constellation.logDebug("Configuration updated for exit node routing")
                    }
                } else it

                Constellation.logInfo("Config loaded length=${it.length}")

                Constellation.logDebug("Building VPN interface configuration")
                Builder().also { builder ->
                    builder.setMtu(1300)
                    // The client address always gets a /24 prefix, whatever the configured range
                    // says.
                    builder.addAddress(clientIP, 24)

                    // Use exit node routes from Go module
                    Constellation.logDebug("Configuring Android system routes using calculated ranges from Go")
                    val routesJson = Constellation.calculateExitNodeRoutes(finalConfig, exitNodeIP)
                    val routeList = routesJson.split("\n").filter { route -> route.isNotBlank() }
                    Constellation.logInfo("Got ${routeList.size} calculated routes from Go module")

                    // Add the Nebula network route
                    val nebulaIpRange = try {
                        Constellation.getValueFromJSON(finalConfig, "cstln_ip_range") ?: ""
                    } catch (e: Exception) {
                        Constellation.logWarn("cstln_ip_range not found in config, falling back to 192.168.201.0/24")
                        ""
                    }
                    val (nebulaBase, nebulaPrefix) = if (nebulaIpRange.isNotEmpty() && nebulaIpRange.contains("/")) {
                        val parts = nebulaIpRange.split("/")
                        parts[0] to parts[1].toInt()
                    } else {
                        Constellation.logWarn("cstln_ip_range missing or invalid ('$nebulaIpRange'), falling back to 192.168.201.0/24")
                        "192.168.201.0" to 24
                    }
                    builder.addRoute(nebulaBase, nebulaPrefix)
                    Constellation.logInfo("Added Nebula network route: $nebulaBase/$nebulaPrefix")

                    // Calculated routes are added only when an exit node IP was read. Without one,
                    // only the Nebula range is routed through the tunnel.
                    if (exitNodeIP.isNotEmpty()) {
                        // Add calculated routes from Go module
                        routeList.forEach { route ->
                            val parts = route.split("/")
                            // Each entry must be address/prefix. An entry without "/" throws
                            // IndexOutOfBounds and fails the whole start through the outer catch.
                            builder.addRoute(parts[0], parts[1].toInt())
                            Constellation.logDebug("Added calculated route: $route")
                        }
                    }

                    Constellation.logInfo("All calculated routes configured successfully")

                    builder.setSession("Constellation VPN")
                    // Only IPv4 is allowed explicitly. With allowFamily called, other families are
                    // not automatically allowed through the VPN.
                    builder.allowFamily(OsConstants.AF_INET)
                    
                    // Mark VPN as unmetered on Android 10+ (API 29)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        WindowCompat.setUnmetered(builder)
                        Constellation.logDebug("VPN marked as unmetered (API >= Q)")
                    }

                    // Use DNS servers from config, fall back to Nebula subnet gateway if missing
                    val dnsAddresses = try {
                        Constellation.getValueFromJSON(finalConfig, "cstln_dns_addresses") ?: ""
                    } catch (e: Exception) {
                        Constellation.logWarn("cstln_dns_addresses not found in config: ${e.message}")
                        ""
                    }
                    if (dnsAddresses.isNotEmpty()) {
                        dnsAddresses.split(",").filter { it.isNotBlank() }.forEach { dns ->
                            builder.addDnsServer(dns.trim())
                            Constellation.logDebug("DNS server configured server=${dns.trim()}")
                        }
                    } else {
                        // Use the .1 address of cstln_ip_range (e.g. 192.168.201.1) as DNS server
                        val dnsIp = if (nebulaIpRange.isNotEmpty() && nebulaIpRange.contains("/")) {
                            val base = nebulaIpRange.split("/")[0].split(".")
                            "${base[0]}.${base[1]}.${base[2]}.1"
                        } else {
                            "192.168.201.1"
                        }
                        Constellation.logWarn("cstln_dns_addresses missing, falling back to $dnsIp")
                        builder.addDnsServer(dnsIp)
                    }
                    
                    // Exclude Android Auto and Google Cast from the VPN
                    val androidAutoPackages = listOf(
                        "com.google.android.projection.gearhead",  // Android Auto
                        "com.google.android.apps.chromecast.app"  // Google Cast
                    )
                    for (packageName in androidAutoPackages) {
                        try {
                            // addDisallowedApplication throws NameNotFoundException for packages
                            // not installed. Each package is handled on its own, so one missing
                            // app does not stop the other.
                            builder.addDisallowedApplication(packageName)
                            Constellation.logDebug("Application disallowed from VPN package=$packageName")
                        } catch (e: PackageManager.NameNotFoundException) {
                            // Package not installed, skip
                            Constellation.logWarn("Attempted to disallow non-existent application package=$packageName")
                        } catch (e: Exception) {
                            logErrorWithException("Failed to disallow application package=$packageName", e)
                        }
                    }

                    Constellation.logInfo("VPN builder configuration completed with exit node routing")
                }
            }

            if (vpnBuilder == null) {
                logErrorWithException("Cannot prepare VPN: configuration is null", null)
                setStatus("error")
                return
            }
        } catch (e: Exception) {
            logErrorWithException("Failed to configure VPN builder for exit node", e)
            setStatus("error")
            return
        }

        try {
            // A tunnel still up from an earlier start is stopped first, so its Nebula does not
            // keep running on the old tunnel fd.
            vpnInterface?.close()
            // Nebula is stopped after the old interface is closed, and the field is cleared, so a
            // failure below leaves nebula null. startFromSystem would then accept a later start.
            nebula?.stop()
            nebula = null
            Constellation.logInfo("Establishing VPN interface")
            // establish() returns null when the app is not prepared as the VPN, for example after
            // the user revoked it.
            vpnInterface = vpnBuilder?.establish()

            if (vpnInterface == null) {
                logErrorWithException("Failed to establish VPN interface: returned null", null)
                setStatus("error")
                return
            }

            Constellation.logInfo("Nebula log file configured path=$logPath")

            config?.let { config ->
                vpnInterface?.let { vpni ->
                    Constellation.logInfo("Starting Nebula instance")
                    // detachFd hands ownership of the descriptor to Nebula. vpnInterface no longer
                    // holds it, so closing vpnInterface later does not close the tunnel.
                    val fd = vpni.detachFd().toLong()

                    // Push current underlay DNS servers to Nebula
                    pushUnderlayDns()

                    nebula = Constellation.newNebula(config, logPath, fd)
                    nebula?.start()

                    Constellation.logInfo("VPN connection established successfully")
                    setStatus("connected")
                    // Monitoring starts only after a successful start. On failure, neither the
                    // callback nor the power receiver is registered.
                    lastReconnectTime = System.currentTimeMillis()
                    registerNetworkCallback()
                    registerPowerReceiver()
                }
            }
        } catch (e: Exception) {
            logErrorWithException("Failed to establish VPN connection", e)
            setStatus("error")
        }
    }

    fun stopVpn() {
        Constellation.logInfo("Stopping VPN connection")
        // Teardown order: the power receiver and pending rebind go first so neither can wake
        // Nebula mid-stop, then the notification, then the interface and Nebula.
        if (powerReceiverRegistered) {
            try {
                unregisterReceiver(powerStateReceiver)
                Constellation.logDebug("Power state receiver unregistered")
            } catch (e: Exception) {
                logErrorWithException("Failed to unregister power state receiver", e)
            } finally {
                powerReceiverRegistered = false
            }
        }
        if (backgroundRetryScheduled) {
            handler.removeCallbacks(rebindRunnable)
            backgroundRetryScheduled = false
            Constellation.logDebug("Pending rebind cancelled")
        }
        // Runs even when no interface exists, so a failed start does not leave a foreground
        // notification behind.
        removeFromForeground()

        if (vpnInterface != null) {
            try {
                Constellation.logDebug("Closing VPN interface")
                // Only IOException from this close is caught. After detachFd this closes an empty
                // holder, and Nebula's own stop ends the tunnel.
                vpnInterface!!.close()

                nebula?.let {
                    Constellation.logDebug("Stopping Nebula instance")
                    it.stop()
                }

                setStatus("disconnected")
                Constellation.logInfo("VPN connection stopped successfully")
            } catch (e: IOException) {
                logErrorWithException("Error occurred while stopping VPN", e)
                setStatus("error")
            }
            // Both fields are cleared even after an IOException, so a later startVpn or
            // startFromSystem starts from nothing.
            vpnInterface = null
            nebula = null
        } else {
            Constellation.logDebug("VPN stop requested but interface was already null")
        }
    }

    fun setStatus(newStatus: String) {
        val oldStatus = status
        status = newStatus
        
        if (oldStatus != newStatus) {
            Constellation.logInfo("VPN status changed from=$oldStatus to=$newStatus")
        }

        // Error handling runs only on a transition into "error", so repeated failures do not post
        // the notification again.
        if (newStatus == "error") {
            if (oldStatus != newStatus) {
                // With a saved config, the ongoing notification is detached and replaced in place
                // (same id 1) by a dismissible "Disconnected" one whose Reconnect action sends
                // "reconnect". Without one there is nothing to reconnect to, so the notification
                // is removed.
                if (loadSavedConfig() != null) {
                    try {
                        if (foreground) {
                            // STOP_FOREGROUND_DETACH leaves the current notification visible, so
                            // the notify below replaces it instead of the notification vanishing
                            // first.
                            stopForeground(STOP_FOREGROUND_DETACH)
                            foreground = false
                        }
                        createNotificationChannel()
                        val mgr = getNotificationManager()
                        if (mgr != null) {
                            val reconnectIntent = Intent(this, NebulaVPNService::class.java).setAction("reconnect")
                            val pending = PendingIntent.getService(this, 2, reconnectIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                            val action = Notification.Action.Builder(null, "Reconnect", pending).build()
                            mgr.notify(1, buildNotification("Disconnected", false, action))
                        }
                        Constellation.logDebug("Reconnect notification posted")
                    } catch (e: Exception) {
                        logErrorWithException("Failed to post reconnect notification", e)
                    }
                } else {
                    removeFromForeground()
                }
            }
        } else if (newStatus == "disconnected") {
            removeFromForeground()
        } else {
            // For example "connected" becomes "Connected". The notification is rebuilt with a
            // Disconnect action that sends "stop".
            val messageText = newStatus.replaceFirstChar { it.uppercase() }
            if (foreground) {
                try {
                    val mgr = getNotificationManager()
                    if (mgr != null) {
                        val disconnectIntent = Intent(this, NebulaVPNService::class.java).setAction("stop")
                        val pending = PendingIntent.getService(this, 1, disconnectIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                        val action = Notification.Action.Builder(null, "Disconnect", pending).build()
                        mgr.notify(1, buildNotification(messageText, true, action))
                    }
                } catch (e: Exception) {
                    logErrorWithException("Failed to update foreground notification status=$messageText", e)
                }
            }
        }

        // Broadcast on every call, even when the status did not change, and limited to this app's
        // package.
        val statusIntent = Intent("com.galravan.cloud.VPN_STATUS")
        statusIntent.setPackage(packageName)
        statusIntent.putExtra("Status", newStatus)
        try {
            sendBroadcast(statusIntent)
            Constellation.logDebug("Status broadcast sent status=$newStatus")
        } catch (e: Exception) {
            logErrorWithException("Failed to send status broadcast status=$newStatus", e)
        }
    }

    fun promoteToForeground() {
        // The flag makes repeated start requests cheap and avoids a second startForeground.
        if (foreground) {
            return
        }

        try {
            createNotificationChannel()

            val disconnectIntent = Intent(this, NebulaVPNService::class.java).setAction("stop")
            val disconnectPendingIntent = PendingIntent.getService(this, 1, disconnectIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val disconnectAction = Notification.Action.Builder(null, "Disconnect", disconnectPendingIntent).build()
            val notification = buildNotification("Connecting", true, disconnectAction)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // On API 34 and up, going foreground is done by WindowCompat.startForegroundCompat
                // instead of calling startForeground directly.
                WindowCompat.startForegroundCompat(this, notification)
            } else {
                startForeground(1, notification)
            }

            foreground = true
            Constellation.logInfo("VPN service promoted to foreground")
        } catch (e: Exception) {
            // On failure the flag stays false, so setStatus will not update a notification that
            // was never posted, and a later call tries again.
            logErrorWithException("Failed to promote VPN service to foreground", e)
        }
    }

    fun startFromSystem(trigger: String) {
        // A running Nebula instance means a tunnel is already up, so duplicate system starts or
        // reconnect taps do nothing.
        if (nebula != null) {
            Constellation.logDebug("System VPN start ignored, tunnel already running trigger=$trigger")
            return
        }

        val savedConfig = loadSavedConfig()
        if (savedConfig == null) {
            Constellation.logWarn("System VPN start requested but no saved configuration is available trigger=$trigger")
            // Without a saved config there is nothing to restore, so the service stops itself
            // instead of staying up with no tunnel.
            stopSelf()
            return
        }

        config = savedConfig
        Constellation.logInfo("System VPN start requested, restoring saved configuration trigger=$trigger length=${savedConfig.length}")
        promoteToForeground()
        startVpn()
    }

    fun loadSavedConfig(): String? {
        return try {
            val savedConfigFile = File(filesDir, SAVED_CONFIG_FILENAME)
            if (!savedConfigFile.exists()) {
                null
            } else {
                // A blank file is treated like a missing one, so callers only need to check for
                // null.
                savedConfigFile.readText().takeIf { it.isNotBlank() }
            }
        } catch (e: Exception) {
            logErrorWithException("Failed to read saved VPN configuration", e)
            null
        }
    }

    fun removeFromForeground() {
        try {
            if (foreground) {
                // STOP_FOREGROUND_REMOVE drops the ongoing notification with the foreground state.
                stopForeground(STOP_FOREGROUND_REMOVE)
                Constellation.logDebug("VPN service removed from foreground")
            }
            // The cancel runs even when not foreground, so it also clears the detached
            // "Disconnected" notification that setStatus posts under the same id.
            getNotificationManager()?.cancel(1)
        } catch (e: Exception) {
            logErrorWithException("Failed to remove VPN service from foreground", e)
        } finally {
            // Reset in finally, so a throwing stopForeground cannot leave the flag claiming
            // foreground.
            foreground = false
        }
    }

    fun logDebugMessage(message: String) {
        Constellation.logDebug(message)
    }

    fun wakeNebula(reason: String) {
        // Does nothing when no tunnel is running. A rebind that fires after stopVpn is therefore
        // harmless.
        val instance = nebula ?: return
        try {
            Constellation.logDebug("Waking Nebula reason=$reason")
            // Underlay DNS is refreshed before wake so Nebula sees servers from the current
            // networks.
            pushUnderlayDns()
            instance.wake()
        } catch (e: Exception) {
            logErrorWithException("Failed to wake Nebula reason=$reason", e)
        }
    }

    fun logErrorWithException(message: String, e: Exception?) {
        // For message "X" and an exception with message "boom" this logs `X -  error="boom"`. With
        // a null exception it logs "X - ".
        val details = e?.let { " error=\"${it.message}\"" } ?: ""
        Constellation.logError("$message - $details")
    }

    fun buildNotification(text: String, ongoing: Boolean, action: Notification.Action): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and up the builder comes from NotificationSupport; on older versions low
            // priority is set directly.
            NotificationSupport.createNotificationBuilder(this)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this).setPriority(Notification.PRIORITY_LOW)
        }
        val contentBuilder = builder.setContentTitle("Cosmos Cloud VPN").setContentText(text)
            .setSmallIcon(2131492864)
        // This is null when the package has no launcher activity. The content intent is then null
        // and tapping does nothing.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        contentBuilder.setContentIntent(
            launchIntent?.let {
                PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            }
        ).setOngoing(ongoing)
        builder.addAction(action)
        return builder.build()
    }

    // Describes the current non-VPN internet networks, sorted so that equal states compare equal
    @Suppress("DEPRECATION")
    fun computeUnderlayFingerprint(): String {
        val entries = ArrayList<String>()
        try {
            val cm = connectivityManager
            if (cm != null) {
                for (network in cm.allNetworks) {
                    val capabilities = cm.getNetworkCapabilities(network)
                    // VPN networks, including this tunnel, are skipped, so only physical or other
                    // underlay networks with internet count.
                    if (capabilities != null &&
                        !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    ) {
                        val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        val linkProperties = cm.getLinkProperties(network)
                        val dnsServers = linkProperties?.dnsServers?.mapNotNull { it.hostAddress }?.sorted() ?: emptyList()
                        var hasV4 = false
                        var hasV6 = false
                        linkProperties?.linkAddresses?.forEach { linkAddress ->
                            when (linkAddress.address) {
                                is Inet4Address -> hasV4 = true
                                is Inet6Address -> hasV6 = true
                            }
                        }
                        entries.add("$network validated=$validated v4=$hasV4 v6=$hasV6 dns=${dnsServers.joinToString("|")}")
                    }
                }
            }
        } catch (e: Exception) {
            logErrorWithException("Failed to compute underlay fingerprint", e)
            // The nanoTime suffix makes each failure value different, so it never equals an
            // earlier fingerprint.
            return "error:${System.nanoTime()}"
        }
        // An empty string results when connectivityManager is null or no qualifying network
        // exists.
        return entries.sorted().joinToString(";")
    }

    fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        try {
            val manager = getNotificationManager() ?: return
            // Returns early when the channel already exists, so repeated calls from
            // promoteToForeground and setStatus create it only once.
            if (NotificationSupport.getVpnChannel(manager) != null) {
                return
            }
            NotificationSupport.noOp()
            val channel = NotificationSupport.createVpnChannel()
            NotificationSupport.setChannelDescription(channel)
            NotificationSupport.hideBadge(channel)
            NotificationSupport.disableLights(channel)
            NotificationSupport.disableVibration(channel)
            manager.createNotificationChannel(channel)
            Constellation.logDebug("Notification channel created id=cosmos_vpn")
        } catch (e: Exception) {
            logErrorWithException("Failed to create notification channel", e)
        }
    }

    fun isNetworkAvailable(): Boolean {
        @Suppress("DEPRECATION")
        val activeNetworkInfo = connectivityManager?.activeNetworkInfo
        @Suppress("DEPRECATION")
        val available = activeNetworkInfo != null && activeNetworkInfo.isConnected
        Constellation.logDebug("Network availability check result=$available")
        return available
    }

    fun getNotificationManager(): NotificationManager? {
        // The safe cast returns null instead of throwing, and every caller checks for that null.
        return getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
    }

    @Suppress("DEPRECATION")
    fun pushUnderlayDns() {
        try {
            // The LinkedHashSet drops servers shared by several networks and keeps first-seen
            // order. For example, networks listing [a, b] and [b, c] give "a,b,c".
            val servers = LinkedHashSet<String>()
            val cm = connectivityManager
            if (cm != null) {
                for (network in cm.allNetworks) {
                    val capabilities = cm.getNetworkCapabilities(network)
                    if (capabilities != null &&
                        !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    ) {
                        val linkProperties = cm.getLinkProperties(network)
                        if (linkProperties != null) {
                            for (address in linkProperties.dnsServers) {
                                address.hostAddress?.let { servers.add(it) }
                            }
                        }
                    }
                }
            }
            // An empty string is pushed when no qualifying network has DNS servers.
            Constellation.setUnderlayDNS(servers.joinToString(","))
            Constellation.logDebug("Underlay DNS servers pushed to Nebula servers=${servers.joinToString(",")}")
        } catch (e: Exception) {
            logErrorWithException("Failed to collect underlay DNS servers", e)
        }
    }

    fun registerNetworkCallback() {
        try {
            Constellation.logDebug("Registering network connectivity callback")
            val request = NetworkRequest.Builder()
            request.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            networkCallback?.let { callback ->
                underlayFingerprint = computeUnderlayFingerprint()
                // The request asks only for internet capability, so the callback also sees this
                // VPN's own network. computeUnderlayFingerprint filters VPN transport out.
                connectivityManager?.registerNetworkCallback(request.build(), callback)
                Constellation.logInfo("Network connectivity monitoring enabled")
            }
        } catch (e: Exception) {
            logErrorWithException("Failed to register network callback", e)
        }
    }

    fun registerPowerReceiver() {
        if (powerReceiverRegistered) {
            return
        }
        try {
            val filter = IntentFilter()
            filter.addAction("android.intent.action.SCREEN_OFF")
            filter.addAction("android.intent.action.SCREEN_ON")
            filter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED")
            registerReceiver(powerStateReceiver, filter)
            // Set only after registerReceiver succeeds, so a failed registration is tried again on
            // the next successful startVpn.
            powerReceiverRegistered = true
            Constellation.logDebug("Power state receiver registered")
        } catch (e: Exception) {
            logErrorWithException("Failed to register power state receiver", e)
        }
    }

    companion object {
        /**
         * Written after a connected "start", read by startFromSystem and setStatus, and deleted by
         * "stop".
         */
        private const val SAVED_CONFIG_FILENAME = "last_vpn_config.json"
    }
}
