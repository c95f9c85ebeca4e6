/*
 * Holds an https origin, taken either from string resources or parsed from a legacy wss control
 * URL. Host and port form its display identity. request builders set the URL, add the headers,
 * then pass the builder through config.identify.
 */
package org.alririo.fieldtest

import android.content.Context

import java.util.Locale

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

import org.json.JSONObject

/** Test-server target.  Its identity is host plus port. */
internal class Endpoint private constructor(val origin: HttpUrl) {
    companion object {
        private const val CONTROL_PATH = "/v1/ws"

        fun preset(context: Context) = Endpoint(HttpUrl.Builder()
            .scheme("https")
            .host(context.getString(R.string.pvp_server_host))
            .port(context.getString(R.string.pvp_server_port).toInt())
            .build())

        fun legacy(text: String): Endpoint? {
            if (!text.startsWith("wss://", ignoreCase = true)) return null
            val url = "https${text.substring(3)}".toHttpUrlOrNull() ?: return null
            if (
                url.username.isNotEmpty() || url.password.isNotEmpty() ||
                url.query != null || url.fragment != null || url.encodedPath != CONTROL_PATH
            ) return null
            return Endpoint(
                url.newBuilder()
                    .host(url.host.removeSuffix("."))
                    .encodedPath("/")
                    .build(),
            )
        }
    }

    val display = "${origin.host}:${origin.port}"

    /** Identity of this endpoint for one installation. */
    fun scope(installationId: String) = "$display/${installationId.lowercase(Locale.ROOT)}"

    /**
     * Keeps the origin's host and port and replaces only the path, defaulting to the control path.
     */
    fun request(
        config: InstallationConfig,
        path: String = CONTROL_PATH,
        headers: JSONObject = json(),
    ): Request = request(config, origin.newBuilder().encodedPath(path).build(), headers).build()

    fun request(
        config: InstallationConfig,
        url: HttpUrl,
        headers: JSONObject = json(),
    ): Request.Builder = Request.Builder().url(url).apply {
        // Every header value is read with getString, so each key must map to a value getString
        // accepts.
        headers.keys().forEach { header(it, headers.getString(it)) }
    }.let(config::identify)
}
