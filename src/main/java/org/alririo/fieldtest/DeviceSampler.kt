/*
 * Turns device events into stamped notifications and builds JSON snapshots of network, radio, cell
 * and screen state. start registers a default-network callback and a broadcast receiver. Both take
 * a clock stamp on the delivering thread, then post to the worker handler, which calls changed or
 * locationStateChanged. location(active) swaps the location listener and bumps a generation
 * counter. Each fix goes through deliverLocation, whose closure checks that generation still
 * matches before storeLocation validates the fix and passes it to locationReceived. snapshot reads
 * live state, and the foreground flag, at the moment it is called.
 */
package org.alririo.fieldtest

import android.Manifest
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.telephony.CellIdentityNr
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.TelephonyManager

import java.time.Instant

import org.json.JSONObject

/** Samples network, screen and location state of the device. */
internal class DeviceSampler(
    private val context: Context,
    private val installation: String,
    private val clock: FieldClock,
    private val worker: Handler,
    private val changed: (String, FieldStamp) -> Unit,
    private val locationReceived: (TakenLocation, FieldStamp) -> Unit,
    private val deliverLocation: (FieldStamp, () -> Unit) -> Unit,
    private val locationStateChanged: () -> Unit = {},
) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    private val locations = context.getSystemService(LocationManager::class.java)!!
    private val power = context.getSystemService(PowerManager::class.java)!!
    private val keyguard = context.getSystemService(KeyguardManager::class.java)!!
    private val telephony = context.getSystemService(TelephonyManager::class.java)!!
    // Read once at construction and reported as apkVersion in every snapshot.
    private val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    // Only onAvailable reports network_available; losing a network and any capability change both
    // report network_snapshot.
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = notify("network_available")
        override fun onLost(network: Network) = notify("network_snapshot")
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
            notify("network_snapshot")

        // The stamp is taken before posting, so it records when the callback fired rather than
        // when the worker gets to it.
        private fun notify(point: String) {
            val stamp = clock.now()
            worker.post { changed(point, stamp) }
        }
    }
    // The three screen actions yield screen_changed; any other action, here the location mode and
    // provider changes registered in start, only triggers locationStateChanged, and its stamp goes
    // unused.
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val stamp = clock.now()
            worker.post {
                if (
                    intent.action == Intent.ACTION_SCREEN_ON ||
                    intent.action == Intent.ACTION_SCREEN_OFF ||
                    intent.action == Intent.ACTION_USER_PRESENT
                ) {
                    changed("screen_changed", stamp)
                } else {
                    locationStateChanged()
                }
            }
        }
    }
    private var started = false
    private var active = false
    var foreground = false
        private set
    private var listener: LocationListener? = null
    // Incremented on every location() call; each listener keeps the value it was created with.
    // Example: a listener made at 3, then location(false) makes it 4, so a fix from that listener
    // still waiting in deliverLocation fails mine == generation and is dropped.
    private var generation = 0

    private fun newListener(mine: Int) = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            val stamp = clock.now()
            // This drops fixes that arrive while inactive; the closure checks again because
            // deliverLocation decides when it runs.
            if (!active) return
            deliverLocation(stamp) {
                // Ignore fixes from a listener that has since been replaced or stopped.
                if (mine == generation && active) storeLocation(location, stamp)
            }
        }

        @Deprecated("Required by Android before API 30")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

        override fun onProviderEnabled(provider: String) = Unit

        override fun onProviderDisabled(provider: String) = Unit
    }

    // Runs once; later calls return at once, so receivers are never registered twice.
    fun start() {
        if (started) return
        started = true
        connectivity.registerDefaultNetworkCallback(networkCallback)
        context.registerReceiver(
            screenReceiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
                addAction(LocationManager.MODE_CHANGED_ACTION)
                addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
            },
        )
    }

    // Only a real change emits lifecycle_changed, stamped and called directly on the caller's
    // thread rather than posted to the worker.
    fun setForeground(value: Boolean) {
        if (foreground == value) return
        foreground = value
        changed("lifecycle_changed", clock.now())
    }

    // The old listener is always removed and the generation bumped first, so calling with true
    // while already active restarts updates. A failing removeUpdates is ignored.
    fun location(active: Boolean) {
        listener?.let { runCatching { locations.removeUpdates(it) } }
        listener = null
        generation++
        this.active = active
        if (!active) return
        val authority = permission()
        // With no permission, active stays true but no listener is registered.
        if (authority == "denied") return
        val providers = if (authority == "precise")
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        else
            listOf(LocationManager.NETWORK_PROVIDER)
        // One listener object serves both providers, so a single removeUpdates stops both.
        val mine = newListener(generation)
        providers.forEach { provider ->
            runCatching {
                // Minimum interval 1000 ms, minimum distance 0 m, callbacks on the worker's
                // looper. listener is set only after a request succeeds, so it stays null if every
                // provider throws.
                locations.requestLocationUpdates(provider, 1_000L, 0f, mine, worker.looper)
                listener = mine
            }
        }
    }

    // Fine permission wins over coarse when both are granted.
    fun permission() = when {
        has(Manifest.permission.ACCESS_FINE_LOCATION) -> "precise"
        has(Manifest.permission.ACCESS_COARSE_LOCATION) -> "approximate"
        else -> "denied"
    }

    fun authority() = LocationAuthority(permission(), servicesEnabled())

    private fun has(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    // If the query throws, services are reported as enabled.
    fun servicesEnabled() = runCatching { locations.isLocationEnabled }.getOrDefault(true)

    private fun Location.mock(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        isMock
    else
        @Suppress("DEPRECATION") isFromMockProvider

    // Fixes without accuracy or with non-finite latitude, longitude or accuracy are dropped
    // silently.
    private fun storeLocation(location: Location, arrival: FieldStamp) {
        if (
            !location.hasAccuracy() ||
            !location.latitude.isFinite() ||
            !location.longitude.isFinite() ||
            !location.accuracy.isFinite()
        ) return
        // The fix's monotonic time must be positive and no later than its arrival. Example:
        // arrival ns 5_000 with a fix at 6_000, or a fix at 0, is discarded.
        if (location.elapsedRealtimeNanos !in 1..arrival.ns) return
        // The captured stamp carries the fix's own monotonic and wall-clock times.
        val captured = arrival.copy(
            ns = location.elapsedRealtimeNanos,
            wall = Instant.ofEpochMilli(location.time),
        )
        locationReceived(
            TakenLocation(
                json(
                    "sampleId" to id(),
                    "captured" to captured.wire(),
                    "latitude" to location.latitude,
                    "longitude" to location.longitude,
                    "coordinateSystem" to "WGS84",
                    "provider" to location.provider,
                    "accuracyM" to location.accuracy.toDouble(),
                ),
                location.mock(),
            ),
            arrival,
        )
    }

    fun snapshot(at: FieldStamp) = run {
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        // Checked in order, so a network with both Wi-Fi and cellular transports counts as wifi.
        val transport = when {
            capabilities == null -> "none"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "unknown"
        }
        // A blank or unreadable operator name becomes null and lands in missingReasons.
        val carrier = runCatching { telephony.networkOperatorName }.getOrNull()
            ?.takeIf { it.isNotBlank() }
        // Network types not listed, or a failing query, give null.
        val radio = runCatching {
            when (telephony.dataNetworkType) {
                TelephonyManager.NETWORK_TYPE_NR -> "5G"
                TelephonyManager.NETWORK_TYPE_LTE -> "4G"
                TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_UMTS,
                TelephonyManager.NETWORK_TYPE_HSPA -> "3G"
                TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_GPRS -> "2G"
                else -> null
            }
        }.getOrNull()
        // Cell details are read only on cellular transport with precise permission, using the
        // first registered cell.
        val registeredCell = if (transport == "cellular" && permission() == "precise")
            runCatching {
                telephony.allCellInfo?.firstOrNull { it.isRegistered }
            }.getOrNull()
        else
            null
        // An identity equal to the type's MAX_VALUE is reported as null.
        val cellId = when (registeredCell) {
            is CellInfoLte -> registeredCell.cellIdentity.ci.takeIf { it != Int.MAX_VALUE }?.toString()
            is CellInfoNr -> (registeredCell.cellIdentity as CellIdentityNr).nci
                .takeIf { it != Long.MAX_VALUE }
                ?.toString()
            else -> null
        }
        val signal = when (registeredCell) {
            is CellInfoLte -> registeredCell.cellSignalStrength.dbm
            is CellInfoNr -> registeredCell.cellSignalStrength.dbm
            else -> null
        }?.takeIf { it != Int.MAX_VALUE }
        // Every null field among the four gets the same reason. Example: on wifi, signalDbm and
        // cellId are always null, so both get not_using_cellular.
        val missing = json()
        val reason =
            if (transport != "cellular") "not_using_cellular"
            else "not_available_or_permission_restricted"
        listOf(
            "carrier" to carrier,
            "radio" to radio,
            "signalDbm" to signal,
            "cellId" to cellId,
        ).forEach { (key, value) -> if (value == null) missing.put(key, reason) }
        // For screen, locked takes precedence over off, and off over on.
        json(
            "snapshotId" to id(),
            "installationId" to installation,
            "model" to Build.MODEL,
            "androidApi" to Build.VERSION.SDK_INT,
            "apkVersion" to appVersion,
            "captured" to at.wire(),
            "transport" to transport,
            "carrier" to carrier,
            "radio" to radio,
            "signalDbm" to signal,
            "cellId" to cellId,
            "foreground" to foreground,
            "screen" to if (keyguard.isDeviceLocked) "locked" else if (!power.isInteractive) "off" else "on",
            "batteryOptimizationsIgnored" to
                power.isIgnoringBatteryOptimizations(context.packageName),
            "missingReasons" to missing,
        )
    }
}
