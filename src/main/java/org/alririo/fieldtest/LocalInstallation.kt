/*
 * The identity of the local mode, with no device credential: the installation id stored in
 * installation.json, created on first use.
 */
package org.alririo.fieldtest

import java.io.File
import org.json.JSONObject

internal object LocalInstallation {
    /** Throws IOException when the record cannot be read or written. */
    fun load(filesDir: File): InstallationConfig {
        val file = File(filesDir, InstallationConfig.FILE_NAME)
        val text = if (file.isFile) file.readText() else null
        val stored = text?.let { runCatching { JSONObject(it) }.getOrNull() }?.string("installationId")
        if (J.isId(stored)) return InstallationConfig(stored!!, null)
        val created = id()
        file.writeText(json("installationId" to created).toString())
        return InstallationConfig(created, null)
    }
}
