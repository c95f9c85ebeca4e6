/*
 * Loads this device's identity for one server and enrolls the device with that server when none is
 * stored. The record is installation.json in the files folder, as InstallationConfig reads it,
 * with the server it belongs to kept in its legacy "endpoint" form.
 */
package org.alririo.fieldtest

import android.os.Handler
import android.os.HandlerThread
import java.io.File
import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONObject

internal object DeviceEnrollment {
    /** The stored identity, only when the record is well formed and belongs to [preset]. */
    fun load(filesDir: File, preset: Endpoint): InstallationConfig? {
        val config = InstallationConfig.loadProvisioned(filesDir) ?: return null
        return config.takeIf { InstallationConfig.legacyScope(filesDir)?.second == preset.scope(it.installationId) }
    }

    /**
     * Blocking: asks [preset] for a credential for a new installation id and stores the record.
     * Null on success, otherwise the failure text the starting screen shows.
     */
    fun enroll(filesDir: File, preset: Endpoint): String? {
        val installationId = id()
        val thread = HandlerThread("field-enrollment").apply { start() }
        val replies = ArrayBlockingQueue<FieldTransport.Reply>(1)
        val client = OkHttpClient.Builder().followRedirects(false).callTimeout(12, TimeUnit.SECONDS).build()
        FieldTransport(client, preset, InstallationConfig(installationId, null), FieldClock(), Handler(thread.looper))
            .request(V9.ROUTE_INSTALLATIONS.removePrefix("/").split("/"), v9Versions()) { replies.put(it) }
        val reply = replies.take()
        thread.quitSafely()
        val data = reply.data as? JSONObject
        val credential = data?.string("credential")
        if (!reply.ok || data?.string("installationId") != installationId || credential == null) {
            return (reply.connectionFailure() ?: ServerFailure.REPLY).message
        }
        try {
            File(filesDir, InstallationConfig.FILE_NAME).apply {
                writeText(json(
                    "installationId" to installationId,
                    "credential" to credential,
                    "endpoint" to "wss://${preset.display}${V9.ROUTE_WS}",
                ).toString())
                setReadable(false, false)
                setReadable(true, true)
            }
        } catch (_: IOException) {
            return ServerFailure.INSTALLATION_STORAGE.message
        }
        // A credential of the wrong shape is stored but does not load.
        return if (load(filesDir, preset) == null) ServerFailure.REPLY.message else null
    }
}
