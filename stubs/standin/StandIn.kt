/*
 * Stand-in for the vendor's API, which can't be had here (stubs/, named in the README). It serves
 * only the calls the SDK makes, with real state: the jobs of jobs.json, the sessions it creates and
 * the files uploaded to its presigned URLs.
 *
 * The SDK's HTTPS is routed here by standard JVM settings (surefire's argLine): https.proxyHost /
 * https.proxyPort name the front door on 127.0.0.1, which answers CONNECT and relays the bytes to an
 * in-process TLS server whose certificate names the vendor hosts; its CA is written at start to
 * the trust store that javax.net.ssl.trustStore names. Plain HTTP on the front door reads the state
 * (GET /__standin/state) and restores jobs.json (POST /__standin/reset).
 */
package standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class StandIn private constructor(port: Int, trustStore: File, password: CharArray, private val dataFile: File) {

    private class Job(val token: String, val json: JsonObject, var sessionId: String? = null)
    private class Session(val id: String, val merchantId: String, val jobId: String, val valid: Boolean, val payload: JsonObject)
    private class Upload(val contentType: String?, val body: String)

    private val jobs = mutableMapOf<String, Job>()
    private val sessions = mutableMapOf<String, Session>()
    private val uploads = mutableMapOf<String, Upload>()
    private var sessionCount = 0
    private val signingKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val origin = MockWebServer()
    private val frontDoor = ServerSocket()
    private val pool = Executors.newCachedThreadPool { Thread(it, "standin").apply { isDaemon = true } }

    init {
        loadJobs()
        val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("stand-in CA").build()
        val server = HeldCertificate.Builder().commonName("vendor stand-in")
            .apply { HOSTS.forEach { addSubjectAlternativeName(it) } }
            .signedBy(ca).build()
        trustStore.parentFile.mkdirs()
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("standin-ca", ca.certificate)
            trustStore.outputStream().use { store(it, password) }
        }
        val tls = HandshakeCertificates.Builder().heldCertificate(server, ca.certificate).build().sslSocketFactory()
        // Robolectric later puts Conscrypt first among the security providers; the JDK's TLS must be
        // initialised before that, so one socket is made now.
        tls.createSocket().close()
        origin.useHttps(tls, false)
        origin.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@StandIn) { route(request) }
        }
        origin.start(InetAddress.getLoopbackAddress(), 0)
        frontDoor.reuseAddress = true
        frontDoor.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        pool.execute { acceptLoop() }
    }

    private fun loadJobs() {
        jobs.clear()
        sessions.clear()
        uploads.clear()
        val root = JsonParser.parseString(dataFile.readText()).asJsonObject
        root.getAsJsonArray("jobs").map { it.asJsonObject }.forEach {
            val job = it.getAsJsonObject("job")
            jobs[job.get("id").asString] = Job(it.get("token").asString, job)
        }
    }

    // ------------------------------------------------------------------ the vendor API

    private fun route(r: RecordedRequest): MockResponse {
        // Over HTTP/2 the vendor host arrives as :authority, over HTTP/1.1 as Host.
        val authority = r.getHeader(":authority") ?: r.getHeader("Host")
        val url = "https://$authority${r.path}".toHttpUrlOrNull() ?: return json(400, detail("no URL"))
        val path = url.encodedPath
        val body = r.body.readUtf8()
        return when {
            url.host.endsWith(".api.torbetia.co") && r.method == "GET" && path.startsWith(JOBS) ->
                withJob(path.removePrefix(JOBS), r) { job -> json(200, jobJson(job)) }
            url.host.endsWith(".api.torbetia.co") && r.method == "POST" && path.startsWith(UPDATE) ->
                withJob(path.removePrefix(UPDATE), r) { job -> update(job, JsonParser.parseString(body).asJsonObject) }
            url.host.endsWith(".api.sdkhost.example") && r.method == "POST" && path.startsWith(SESSIONS) ->
                createSession(path.removePrefix(SESSIONS), r, JsonParser.parseString(body).asJsonObject)
            url.host == UPLOAD_HOST && r.method == "PUT" -> upload(path, url.queryParameter("X-Signature"), r, body)
            else -> json(404, detail("no route for ${r.method} ${url.host}$path"))
        }
    }

    private fun withJob(jobId: String, r: RecordedRequest, block: (Job) -> MockResponse): MockResponse {
        val job = jobs[jobId] ?: return json(404, detail("Job not found"))
        if (r.getHeader("Authorization") != "Bearer ${job.token}") return json(401, detail("Invalid token"))
        return block(job)
    }

    private fun jobJson(job: Job): JsonObject = job.json.deepCopy().apply {
        val id = get("id").asString
        add("sdk_uploads", JsonObject().apply {
            listOf("sdk_logs", "sdk_html", "sdk_interceptions").forEach { addProperty(it, presign("/$id/$it")) }
        })
    }

    /** A JobStatusPayload sets the status; a StartJobPayload starts the job with a known session. */
    private fun update(job: Job, payload: JsonObject): MockResponse {
        payload.get("status")?.let { status ->
            val ok = status.asString in STATUSES
            if (ok) job.json.addProperty("status", status.asString)
            return json(200, JsonObject().apply { addProperty("success", ok) })
        }
        val sessionId = payload.get("session_id")?.asString
        val session = sessions[sessionId]
        if (payload.get("jobId")?.asString != job.json.get("id").asString || payload.get("token")?.asString != job.token) {
            return json(400, detail("Payload does not match the job"))
        }
        if (session == null || session.jobId != payload.get("jobId").asString || !session.valid) {
            return json(409, detail("Unknown session"))
        }
        job.sessionId = session.id
        job.json.addProperty("status", "STARTED")
        return json(200, JsonObject().apply { addProperty("success", true) })
    }

    /** Valid only when the cookies include one of the merchant's own site, for that merchant's job. */
    private fun createSession(merchantId: String, r: RecordedRequest, payload: JsonObject): MockResponse {
        val job = jobs[payload.get("job_id")?.asString] ?: return json(404, detail("Job not found"))
        if (r.getHeader("Authorization") != "Bearer ${job.token}") return json(401, detail("Invalid token"))
        val merchant = job.json.getAsJsonObject("merchant")
        if (merchant.get("merchant_id").asString != merchantId) return json(403, detail("Job belongs to another merchant"))
        val host = merchant.get("sdk_login_url").asString.toHttpUrlOrNull()?.host
        val cookies = payload.getAsJsonArray("cookies") ?: JsonArray()
        val valid = cookies.any { it.asJsonObject.get("domain")?.asString?.removePrefix(".") == host }
        val session = Session("sess-${++sessionCount}", merchantId, job.json.get("id").asString, valid, payload)
        sessions[session.id] = session
        return json(201, JsonObject().apply {
            addProperty("id", session.id)
            addProperty("valid", valid)
        })
    }

    private fun upload(path: String, signature: String?, r: RecordedRequest, body: String): MockResponse {
        if (signature != sign(path)) return json(403, detail("Signature does not match"))
        if (r.getHeader("Authorization") != null) return json(400, detail("Only one auth mechanism allowed"))
        uploads[path] = Upload(r.getHeader("Content-Type"), body)
        return MockResponse().setResponseCode(200).addHeader("ETag", "\"${sign(body).take(16)}\"")
    }

    private fun presign(path: String) = "https://$UPLOAD_HOST$path?X-Signature=${sign(path)}"

    private fun sign(text: String): String = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(signingKey, "HmacSHA256"))
        doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    @Synchronized
    private fun state(): String = Gson().toJson(JsonObject().apply {
        add("jobs", JsonObject().apply {
            jobs.forEach { (id, job) ->
                add(id, JsonObject().apply {
                    addProperty("status", job.json.get("status").asString)
                    addProperty("session_id", job.sessionId)
                })
            }
        })
        add("sessions", JsonObject().apply {
            sessions.values.forEach { s ->
                add(s.id, s.payload.deepCopy().apply {
                    addProperty("merchant_id", s.merchantId)
                    addProperty("valid", s.valid)
                })
            }
        })
        add("uploads", JsonObject().apply {
            uploads.forEach { (path, u) ->
                add(path, JsonObject().apply {
                    addProperty("content_type", u.contentType)
                    addProperty("body", u.body)
                })
            }
        })
    })

    private fun json(code: Int, body: JsonObject) = MockResponse().setResponseCode(code)
        .addHeader("Content-Type", "application/json").setBody(body.toString())

    private fun detail(text: String) = JsonObject().apply { addProperty("detail", text) }

    // ------------------------------------------------------------------ front door

    private fun acceptLoop() {
        while (!frontDoor.isClosed) {
            val socket = runCatching { frontDoor.accept() }.getOrNull() ?: return
            pool.execute { handle(socket) }
        }
    }

    private fun handle(client: Socket) {
        runCatching {
            val input = BufferedInputStream(client.getInputStream())
            val out = client.getOutputStream()
            val parts = readLine(input).split(" ")
            while (readLine(input).isNotEmpty()) {}
            when {
                parts.size >= 2 && parts[0] == "CONNECT" -> {
                    val upstream = Socket(InetAddress.getLoopbackAddress(), origin.port)
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                    out.flush()
                    pool.execute { pipe(input, upstream) }
                    pipe(upstream.getInputStream(), client)
                }
                parts.size >= 2 && parts[1] == "/__standin/state" -> respond(out, 200, state())
                parts.size >= 2 && parts[1] == "/__standin/reset" -> respond(out, 200, synchronized(this) { loadJobs(); "{}" })
                else -> respond(out, 405, "{}")
            }
        }
        runCatching { client.close() }
    }

    private fun respond(out: OutputStream, code: Int, body: String) {
        val bytes = body.toByteArray()
        out.write("HTTP/1.1 $code X\r\nContent-Type: application/json\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray())
        out.write(bytes)
        out.flush()
    }

    private fun pipe(from: InputStream, to: Socket) {
        runCatching { from.copyTo(to.getOutputStream()) }
        runCatching { to.shutdownOutput() }
    }

    private fun readLine(input: InputStream): String {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c == -1 || c == '\n'.code) break
            if (c != '\r'.code) sb.append(c.toChar())
        }
        return sb.toString()
    }

    companion object {
        private const val JOBS = "/api/v1/iris/jobs/"
        private const val UPDATE = "/api/v1/iris/update/"
        private const val SESSIONS = "/api/v1/iris/sessions/"
        private const val UPLOAD_HOST = "uploads.sdkhost.example"
        private val HOSTS = listOf("*.api.torbetia.co", "*.api.sdkhost.example", UPLOAD_HOST)
        private val STATUSES = setOf("PENDING", "STARTED", "IN_PROGRESS", "COMPLETED", "FAILED", "CANCELLED")
        private const val RUNNING = "standin.running"

        /** Starts once per JVM, from the settings that also route the SDK here. */
        @JvmStatic
        @Synchronized
        fun ensureStarted() {
            if (System.getProperty(RUNNING) != null) return
            val port = checkNotNull(System.getProperty("https.proxyPort")) { "set -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=N" }
            val store = checkNotNull(System.getProperty("javax.net.ssl.trustStore")) { "set -Djavax.net.ssl.trustStore=FILE" }
            val password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray()
            StandIn(port.toInt(), File(store), password, File(System.getProperty("standin.data", "stubs/standin/jobs.json")))
            System.setProperty(RUNNING, port)
        }
    }
}
