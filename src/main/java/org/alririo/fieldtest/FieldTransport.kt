/*
 * Sends JSON HTTP requests and keeps at most one WebSocket to the endpoint, handing every result
 * back on the worker handler. The socket field is the only shared state. Each listener event is
 * checked against it inside a worker post, so events from a socket replaced by connect or cleared
 * by close are dropped, and lost fires at most once per socket. request builds the URL, checks the
 * reply's version block and folds status, body or failure into a Reply. Stamps are taken on
 * OkHttp's threads, before the hop to the worker.
 */
package org.alririo.fieldtest

import android.os.Handler
import android.util.Log
import java.io.IOException
import javax.net.ssl.SSLException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.BufferedSink
import org.json.JSONObject

// HTTPS requests and a single WebSocket to the configured endpoint. All
// callbacks are delivered on the worker handler.
internal class FieldTransport(
    private val client: OkHttpClient,
    private val endpoint: Endpoint,
    private val config: InstallationConfig,
    val clock: FieldClock,
    val worker: Handler,
) {
    /**
     * Set as soon as connect starts, before the handshake, and cleared by close or by the first
     * loss.
     */
    private var socket: WebSocket? = null

    val connected: Boolean get() = socket != null

    fun close() {
        val live = socket
        // Cleared before cancelling, so callbacks caused by the cancel no longer match and are
        // ignored.
        socket = null
        live?.cancel()
    }

    /**
     * False when there is no socket, otherwise whatever OkHttp's send reports.
     */
    fun send(text: String) = socket?.send(text) == true

    fun connect(
        request: Request,
        open: () -> Unit,
        receive: (String, FieldStamp, Boolean) -> Unit,
        lost: (Loss) -> Unit
    ) {
        // Drops any previous socket first, so its late callbacks fail the identity check.
        close()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                worker.post { if (socket === webSocket) open() }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Stamped on arrival, delivered on the worker.
                val stamp = clock.now()
                // Unlike the other events, messages from a stale socket are still delivered, with
                // the flag false.
                worker.post { receive(text, stamp, socket === webSocket) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the peer with normal closure 1000 and reports at once; the later
                // onClosed then finds the field already cleared.
                webSocket.close(1000, null)
                ended(webSocket, Loss(code, "closed"), lost)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                ended(webSocket, Loss(code, "closed"), lost)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val cause = t.cause ?: t
                Log.i("PvpField", "socket failed ${t.javaClass.simpleName} " +
                    "status=${response?.code} cause=${cause.javaClass.simpleName}")
                // A 101 is the upgrade itself, not a refusal.
                val status = response?.takeIf { it.code != 101 }?.code
                // For example, a 403 handshake response gives Loss(403, "refused"), while no
                // response or a 101 gives Loss(0, "failed").
                ended(webSocket, if (status != null) Loss(status, "refused") else Loss(0, "failed"), lost)
            }
        })
    }

    private fun ended(webSocket: WebSocket, loss: Loss, lost: (Loss) -> Unit) {
        worker.post {
            if (socket !== webSocket) return@post
            close()
            lost(loss)
        }
    }

    class Loss(val httpStatus: Int, val kind: String) {
        val refused get() = kind == "refused"
    }

    fun request(
        path: List<String>,
        body: JSONObject? = null,
        query: Pair<String, String>? = null,
        // Fires on the worker for each chunk of the body as it is written,
        // before the response exists.
        written: ((offset: Int, starts: FieldStamp, ends: FieldStamp, bytes: Int) -> Unit)? = null,
        done: (Reply) -> Unit
    ) {
        val firstVersion = firstVersionRoute(path, body)
        // encodedPath("/") drops any path on the origin, and each segment is percent-encoded, so
        // ["v1", "sessions"] becomes origin/v1/sessions.
        val url = endpoint.origin.newBuilder().encodedPath("/").apply {
            path.forEach(::addPathSegment)
            if (query != null) addQueryParameter(query.first, query.second)
        }.build()
        val httpRequest = endpoint.request(config, url)
        // Without a body no post call is made, so the method stays as endpoint.request set it.
        if (body != null) {
            val bytes = body.toString().toByteArray()
            httpRequest.post(
                if (written == null) bytes.toRequestBody(mediaType) else measuredBody(bytes, written)
            )
        }
        client.newCall(httpRequest.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Stamped on arrival, delivered on the worker.
                val at = clock.now()
                Log.i("PvpField", "http failed ${e.javaClass.simpleName}")
                // Judged over the whole cause chain, before posting to the worker.
                val tlsFailure = generateSequence<Throwable>(e) { it.cause }
                    .any { it is SSLException }
                worker.post {
                    // Status 0 here makes connectionFailure return UNAVAILABLE unless tlsFailure
                    // is set.
                    done(Reply(null, "network_unconfirmed", at = at, status = 0, tlsFailure = tlsFailure))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Stamped before the body is read.
                val at = clock.now()
                Log.i("PvpField", "http ${response.code} ${call.request().method}")
                val reply = response.use {
                    // An empty or non-JSON body yields null, so versions is null and the reply
                    // falls through to the error branch.
                    val parsed = runCatching { JSONObject(it.body?.string().orEmpty()) }.getOrNull()
                    val versions = parsed?.let {
                        if (firstVersion) V9Wire.checkFirstVersions(it) else V9Wire.checkVersions(it)
                    }
                    // A usable reply needs a 2xx status, passing versions and "ok": true all
                    // together.
                    val usable = it.isSuccessful && versions?.ok == true && parsed?.optBoolean("ok") == true
                    if (usable) {
                        // parsed is non-null here because usable required it.
                        Reply(parsed!!.opt("data"), null, at = at, status = it.code)
                    } else if (it.isSuccessful && versions is V9Verdict.Refused &&
                        versions.code in setOf("missing_field", "version_mismatch")
                    ) {
                        // A compatibility refusal is reported as a version mismatch.
                        Reply(null, "version_mismatch", field = versions.field, at = at, status = it.code)
                    } else {
                        val error = parsed?.optJSONObject("error")
                        // Falls back to "http_<status>" when the body has no error code; a 200
                        // with "ok": false and no error object gives "http_200".
                        Reply(null, error?.let { e -> error?.string("code") } ?: "http_${it.code}",
                            field = error?.let { e -> e.string("field") }, at = at, status = it.code)
                    }
                }
                // The response is already closed by use, so only the finished Reply crosses to the
                // worker.
                worker.post { done(reply) }
            }
        })
    }

    class Reply(
        val data: Any?,
        val error: String?,
        // The offending wire field, if the server named one.
        val field: String? = null,
        val at: FieldStamp,
        // Zero means no status line was read at all.
        val status: Int,
        // Whether the failure's cause chain contained an SSLException.
        val tlsFailure: Boolean = false
    ) {
        /**
         * Depends only on error, not on status.
         */
        val ok get() = error == null

        /**
         * Checked in order, so a TLS failure wins over status 0; a 404 maps to null.
         */
        fun connectionFailure(): ServerFailure? = when {
            tlsFailure -> ServerFailure.TLS
            status == 401 || status == 403 -> ServerFailure.CREDENTIAL
            status == 0 || status >= 500 -> ServerFailure.UNAVAILABLE
            else -> null
        }
    }

    private fun measuredBody(bytes: ByteArray, written: (Int, FieldStamp, FieldStamp, Int) -> Unit): RequestBody =
        object : RequestBody() {
            override fun contentType() = mediaType
            override fun contentLength() = bytes.size.toLong()

            // Written in chunks of at most 8192 bytes, each flushed and
            // reported to `written` on the worker with its start and end stamps.
            override fun writeTo(sink: BufferedSink) {
                var offset = 0
                var index = 0
                while (offset < bytes.size) {
                    // A 20000-byte body goes out as 8192, 8192 and 3616 bytes, reported with first
                    // arguments 0, 1 and 2 (the chunk index, not a byte offset).
                    val size = minOf(8192, bytes.size - offset)
                    val starts = clock.now()
                    sink.write(bytes, offset, size)
                    // Flushing each chunk makes the end stamp follow the chunk's handoff to the
                    // sink.
                    sink.flush()
                    val ends = clock.now()
                    val chunk = index
                    worker.post { written(chunk, starts, ends, size) }
                    offset += size
                    index += 1
                }
            }
            // OkHttp will not replay a one-shot body on retry or redirect, so each chunk is
            // written and reported once.
            override fun isOneShot() = true
        }

    companion object {
        private val mediaType = "application/json; charset=utf-8".toMediaType()
    }
}

// A bodiless request to v1/sessions is checked against the first versions.
internal fun firstVersionRoute(path: List<String>, body: JSONObject?) =
    body == null && path == listOf("v1", "sessions")
