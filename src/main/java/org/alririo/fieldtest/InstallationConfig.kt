/*
 * Loads this installation's identity from a JSON record in app storage and stamps it onto outgoing
 * requests. Both loaders read the record afresh and validate its fields before building anything,
 * returning null rather than partial data.
 */
package org.alririo.fieldtest

import java.io.File
import okhttp3.Request
import org.json.JSONObject

/** The identity a wire request identifies itself with. */
data class InstallationConfig(
    val installationId: String,
    /** The provisioned credential; null identifies by the installation id
     *  header only. */
    private val credential: String?,
) {
    /**
     * Sets exactly one identifying header and removes the other, so a builder that already carried
     * the other form ends up with only one.
     */
    fun identify(request: Request.Builder): Request.Builder = if (credential == null) {
        request.removeHeader("Authorization").header("X-PVP-Installation-Id", installationId)
    } else {
        request
            .removeHeader("X-PVP-Installation-Id")
            .header("Authorization", "Bearer $credential")
    }

    companion object {
        const val FILE_NAME = "installation.json"
        private val uuid = Regex(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
        )
        /**
         * Exactly 43 characters drawn from letters, digits, underscore or hyphen.
         */
        private val credentialShape = Regex("^[A-Za-z0-9_-]{43}$")

        /**
         * The provisioned identity, only when the installation record holds both a
         * well-formed installation id and a well-formed credential; otherwise null.
         */
        fun loadProvisioned(filesDir: File): InstallationConfig? {
            val file = read(filesDir) ?: return null
            val id = file.optString("installationId")
            val credential = file.optString("credential")
            // optString gives an empty string for a missing key, which fails both patterns, so an
            // absent field yields null.
            if (!uuid.matches(id) || !credentialShape.matches(credential)) return null
            return InstallationConfig(id, credential)
        }

        /** The installation id and the scope of its legacy endpoint, when the
         *  record has a valid id and a legacy endpoint; otherwise null. */
        fun legacyScope(filesDir: File): Pair<String, String>? {
            val file = read(filesDir) ?: return null
            val id = file.optString("installationId")
            if (!uuid.matches(id)) return null
            // The endpoint derives its scope from the same validated id that is returned beside
            // it.
            val endpoint = Endpoint.legacy(file.optString("endpoint")) ?: return null
            return id to endpoint.scope(id)
        }

        private fun read(filesDir: File): JSONObject? {
            val file = File(filesDir, FILE_NAME)
            if (!file.isFile) return null
            // Restrict the file to owner-only access before reading it.
            file.setReadable(false, false)
            file.setReadable(true, true)
            file.setWritable(false, false)
            file.setWritable(true, true)
            // An unreadable file or malformed JSON yields null, so both loaders treat a corrupt
            // record like an absent one.
            return try {
                JSONObject(file.readText())
            } catch (_: Throwable) {
                null
            }
        }
    }
}
