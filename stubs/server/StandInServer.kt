/*
 * Stand-in for the field-test server, which is not part of this project and cannot be had here.
 * It speaks the wire protocol the app's own code defines (../shared/PROTOCOL.md): enrollment,
 * sessions, the control and test sockets, starts, runs through V9's step catalogue, uploads,
 * terminal-sync and home return. https and wss share one port on localhost, with a self-signed
 * certificate for DNS:localhost written out as a trust store. The certificate and the enrolled
 * installations are kept in files beside the trust store and loaded again at start, as a server
 * keeps them; all other state is kept in memory and every reply is computed from what the devices
 * sent; it judges nothing beyond what the protocol needs.
 */
package org.alririo.fieldtest.server

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Protocol
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.alririo.fieldtest.FieldStamp
import org.alririo.fieldtest.J
import org.alririo.fieldtest.V9
import org.alririo.fieldtest.V9Wire
import org.alririo.fieldtest.WireFrame
import org.alririo.fieldtest.id
import org.alririo.fieldtest.json
import org.alririo.fieldtest.string
import org.alririo.fieldtest.v9Versions
import org.alririo.fieldtest.versioned
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(val port: Int, val trustStore: File, val trustStorePassword: String = "stand-in") {
    private val server = MockWebServer()
    internal val lock = Any()
    internal val timers = Executors.newSingleThreadScheduledExecutor()
    private val startup = id()
    private val domain = id()
    private val base = System.nanoTime()
    internal val serviceInstanceId = "stand-in-${startup.take(8)}"

    internal val credentials = mutableMapOf<String, String>()
    internal val sessions = linkedMapOf<String, Session>()
    private val observations = mutableMapOf<String, MutableSet<String>>()
    internal val located = mutableMapOf<String, Located>()
    private val folder = trustStore.absoluteFile.parentFile
    private val installations = File(folder, "installations.json")

    fun now() = FieldStamp(System.nanoTime() - base + 1, startup, domain, Instant.now())

    fun start(): StandInServer {
        folder.mkdirs()
        val pem = File(folder, "certificate.pem")
        if (!pem.exists()) {
            val made = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
            pem.writeText(made.certificatePem() + made.privateKeyPkcs8Pem())
        }
        val certificate = HeldCertificate.decode(pem.readText())
        if (installations.exists()) JSONObject(installations.readText()).let { saved ->
            saved.keys().forEach { credentials[it] = saved.getString(it) }
        }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stand-in", certificate.certificate)
            trustStore.outputStream().use { store(it, trustStorePassword.toCharArray()) }
        }
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) {
                runCatching { route(request) }.getOrElse { failure ->
                    failure.printStackTrace()
                    fail(400, "invalid_request")
                }
            }
        }
        server.start(InetAddress.getByName("localhost"), port)
        return this
    }

    fun stop() {
        timers.shutdownNow()
        server.shutdown()
    }

    internal fun later(ms: Long, action: () -> Unit) {
        timers.schedule({ synchronized(lock) { runCatching(action).onFailure { it.printStackTrace() } } }, ms, TimeUnit.MILLISECONDS)
    }

    // HTTP

    internal fun ok(data: Any?, first: Boolean = false) = MockResponse().setBody(
        (if (first) versioned() else v9Versions()).put("ok", true).put("data", data ?: JSONObject.NULL).toString(),
    ).setHeader("Content-Type", "application/json")

    internal fun fail(status: Int, code: String, field: String? = null) = MockResponse().setResponseCode(status).setBody(
        v9Versions().put("ok", false).put("error", json("code" to code, "field" to field)).toString(),
    ).setHeader("Content-Type", "application/json")

    private fun caller(request: RecordedRequest): String? =
        request.getHeader("Authorization")?.removePrefix("Bearer ")?.let(credentials::get)

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return fail(400, "invalid_request")
        val path = url.pathSegments.filter { it.isNotEmpty() }
        val body = request.body.readUtf8().takeIf { it.isNotEmpty() }?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (request.method == "POST" && path == listOf("v1", "installations")) {
            val installation = request.getHeader("X-PVP-Installation-Id")
            if (!J.isId(installation)) return fail(400, "invalid_request", "installationId")
            val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val credential = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
            credentials[credential] = installation!!
            installations.writeText(JSONObject(credentials as Map<*, *>).toString())
            return ok(json("installationId" to installation, "credential" to credential))
        }
        val installation = caller(request) ?: return fail(401, "credential_refused")
        sent(installation, body?.optJSONObject("submission"))
        if (path == listOf("v1", "ws") || path == listOf("v1", "runs", "ws")) return upgrade(request, installation, path.size == 3)
        if (path == listOf("v1", "sessions")) {
            return if (request.method == "GET") list(url.queryParameter("cursor")) else create(installation, body)
        }
        if (path == listOf("v1", "observations", "batches")) return upload(installation, body ?: json())
        if (path.size >= 4 && path[0] == "v1" && path[1] == "sessions") {
            val session = sessions[path[2]] ?: return fail(404, "session_not_found")
            when {
                path.size == 4 && path[3] == "join" -> return join(installation, session, body)
                path.size == 4 && path[3] == "start" -> return session.start(installation, body ?: json())
                path.size == 4 && path[3] == "end" -> return session.end(installation)
                path.size == 6 && path[3] == "runs" && path[5] == "terminal-sync" -> {
                    val run = session.run?.takeIf { it.runId == path[4] } ?: return fail(404, "run_not_found")
                    session.seatOf(installation) ?: return fail(403, "role_forbidden")
                    return ok(json("run" to run.json()))
                }
                path.size == 6 && path[3] == "runs" && path[5] == "home-return" -> {
                    val run = session.run?.takeIf { it.runId == path[4] } ?: return fail(404, "run_not_found")
                    val seat = session.seatOf(installation) ?: return fail(403, "role_forbidden")
                    if (request.method == "POST") seat.returned = true
                    val peer = session.seats[if (seat.role == "A") "B" else "A"]
                    return ok(json(
                        "sessionId" to session.id, "runId" to run.runId,
                        "peerState" to if (peer?.returned == true) "returned" else "waiting",
                        "selfReturned" to seat.returned,
                    ))
                }
            }
        }
        return fail(404, "route_not_found")
    }

    private fun list(cursor: String?): MockResponse {
        val open = sessions.values.filter { !it.closed && it.seats["B"] == null }
        val from = cursor?.toIntOrNull() ?: 0
        val page = open.drop(from).take(PAGE)
        return ok(json(
            "items" to JSONArray(page.map {
                json("sessionId" to it.id, "displayCode" to it.code, "flowVersion" to V9.FLOW, "aLabel" to it.label, "createdUtc" to it.created)
            }),
            "nextCursor" to (from + PAGE).takeIf { it < open.size }?.toString(),
        ), first = true)
    }

    private fun clickOf(installation: String, body: JSONObject?, role: String): Pair<JSONObject?, MockResponse?> {
        val click = body?.optJSONObject("click") ?: return null to fail(400, "missing_field", "click")
        if (click.string("installationId") != installation) return null to fail(403, "installation_mismatch", "click.installationId")
        if (click.string("role") != role) return null to fail(403, "role_forbidden", "click.role")
        return click to null
    }

    private fun create(installation: String, body: JSONObject?): MockResponse {
        val (click, refused) = clickOf(installation, body, "A")
        if (click == null) return refused!!
        val requestId = click.string("requestId")
        sessions.values.firstOrNull { it.createdBy == requestId }?.let { return ok(it.binding("A")) }
        val used = sessions.values.filter { !it.closed }.map { it.code }.toSet()
        val code = (10..99).filter { it !in used }.randomOrNull() ?: return fail(409, "display_codes_exhausted")
        val label = click.optJSONObject("device")?.string("model")
        val session = Session(this, id(), code, now().wall.toString(), label, requestId)
        session.seats["A"] = Seat("A", id(), installation)
        sessions[session.id] = session
        return ok(session.binding("A"))
    }

    private fun join(installation: String, session: Session, body: JSONObject?): MockResponse {
        val (click, refused) = clickOf(installation, body, "B")
        if (click == null) return refused!!
        if (session.closed) return fail(409, "session_closed")
        val held = session.seats["B"]
        if (held != null && held.installationId != installation) return fail(409, "seat_taken")
        if (session.seats["A"]?.installationId == installation) return fail(409, "seat_taken")
        if (held == null) {
            session.seats["B"] = Seat("B", id(), installation)
            session.announceReady()
        }
        return ok(session.binding("B"))
    }

    private fun upload(installation: String, body: JSONObject): MockResponse {
        val seen = observations.getOrPut(installation) { mutableSetOf() }
        val accepted = JSONArray()
        val rows = body.optJSONArray("observations") ?: JSONArray()
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: continue
            val observation = row.string("observationId") ?: continue
            if (row.string("installationId") != installation) continue
            val inserted = seen.add(observation)
            accepted.put(json("observationId" to observation, "outcome" to if (inserted) "inserted" else "already_present"))
            val session = row.string("sessionId")?.let(sessions::get) ?: continue
            session.observed(installation, row, inserted)
        }
        sessions.values.forEach { it.uploaded(installation) }
        return ok(json("batchId" to body.string("batchId"), "uploadAttemptId" to body.string("uploadAttemptId"), "accepted" to accepted))
    }

    /** Keeps the location of a submission that the app's own gate accepts for [installation]. */
    private fun sent(installation: String, submission: JSONObject?) {
        if (submission == null || !V9Wire.checkGate(submission, installation).ok) return
        located.getOrPut(installation, ::Located).sent(submission.getJSONObject("location"))
    }

    // Sockets

    private fun upgrade(request: RecordedRequest, installation: String, test: Boolean): MockResponse {
        if (request.getHeader(V9.HEADER_FLOW) != V9.FLOW) return fail(409, "flow_version_mismatch")
        if (request.getHeader(V9.HEADER_LOCATION_VERSION) != V9.LOCATION_VERSION) return fail(409, "location_version_mismatch")
        if (!J.isId(request.getHeader(V9.HEADER_ATTEMPT))) return fail(400, "invalid_request", V9.HEADER_ATTEMPT)
        val location = runCatching { JSONObject(request.getHeader(V9.HEADER_LOCATION)!!) }.getOrNull()
            ?: return fail(403, "location_invalid")
        if (location.string("installationId") != installation) return fail(403, "location_not_owned")
        var runId: String? = null
        if (test) {
            runId = request.getHeader(V9.HEADER_RUN) ?: return fail(400, "run_missing")
            val run = sessions.values.firstNotNullOfOrNull { it.run?.takeIf { run -> run.runId == runId } }
                ?: return fail(404, "run_not_found")
            if (!run.running) return fail(409, "run_not_active")
        }
        return MockResponse().withWebSocketUpgrade(Connection(installation, runId))
    }

    /** One socket: its frames are handled under the server's lock. */
    internal inner class Connection(val installation: String, val runId: String?) : WebSocketListener() {
        var seat: Seat? = null
        var session: Session? = null
        var generation: String? = null
        val test get() = runId != null

        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) = synchronized(lock) {
            if (test) sessions.values.firstOrNull { it.run?.runId == runId }?.let { it.testOpened(installation) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            val frame = runCatching { WireFrame.parse(text) }.getOrNull() ?: return@synchronized
            sent(installation, frame.submission)
            runCatching { receive(webSocket, frame) }.onFailure { it.printStackTrace() }
            Unit
        }

        private fun receive(socket: WebSocket, frame: WireFrame) {
            if (frame.type == "bind.request") {
                val session = frame.session?.let(sessions::get)
                val seat = session?.seatOf(installation)?.takeIf { it.bindingId == frame.payload.string("bindingId") }
                when {
                    session == null || seat == null -> send(socket, "error", frame.session, null, json("code" to "binding_not_owned"), frame.message)
                    session.closed && !test -> send(socket, "error", session.id, null, json("code" to "session_closed"), frame.message)
                    test && (session.run?.runId != runId || session.run?.running != true) ->
                        send(socket, "error", session.id, null, json("code" to "run_not_active"), frame.message)
                    else -> {
                        this.session = session
                        this.seat = seat
                        generation = id()
                        if (test) session.testBound(seat, this, socket, frame) else session.controlBound(seat, this, socket, frame)
                    }
                }
                return
            }
            val session = session ?: return
            val seat = seat ?: return
            if (frame.session != session.id || frame.generation != generation) return
            if (test) session.run?.receive(seat, this, socket, frame) else session.receiveControl(seat, this, socket, frame)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            closed(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = closed(webSocket)

        private fun closed(webSocket: WebSocket) = synchronized(lock) {
            val seat = seat ?: return@synchronized
            if (test) {
                if (seat.test === webSocket) session?.run?.testLost(seat)
            } else if (seat.control === webSocket) {
                seat.control = null
                seat.controlGeneration = null
                seat.acknowledged = false
                session?.announceReady()
            }
        }
    }

    internal fun send(
        socket: WebSocket?, type: String, session: String?, generation: String?, payload: JSONObject,
        correlation: String? = null, links: JSONObject = json(),
    ): Boolean {
        socket ?: return false
        val message = id()
        // A delivery intent names the frame that carries it.
        payload.optJSONObject("intent")?.takeIf { it.has("kind") }?.put("messageId", message)
        return socket.send(WireFrame(type, session, generation, payload, message, correlation, links).encode())
    }

    companion object {
        private const val PAGE = 10

        /** The port the app is pointed at: pvp_server_port in the app's strings. */
        fun configuredPort(strings: File = File("src/main/res/values/strings.xml")): Int =
            Regex("""name="pvp_server_port">(\d+)<""").find(strings.readText())!!.groupValues[1].toInt()

        @JvmStatic
        fun main(args: Array<String>) {
            val store = File(args.getOrElse(0) { "target/stand-in/truststore.p12" }).absoluteFile
            val server = StandInServer(configuredPort(), store).start()
            println("stand-in server on https://localhost:${server.port}")
            println("trust store $store (password ${server.trustStorePassword})")
            Thread.currentThread().join()
        }
    }
}
