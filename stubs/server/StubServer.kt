// Stand-in for the AMR collection server, which no machine here can reach: a small HTTP server on loopback
// (the JDK's com.sun.net.httpserver) that keeps its state in files under a state folder and computes every
// answer from that state and the request. The app is pointed at it by the system property amr.server
// (see httprequests/HttpClient.kt and README.md beside this file).
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * State folder layout (the shipped data is stubs/server/data):
 * workers/EMAIL.properties, projects/ID.properties, pins/PIN.properties, scripts/NAME/ (script and settings);
 * written while running: tokens/TOKEN, pins/PIN/uploads/NUM_CODE/ (info.properties, files, chunks/),
 * pins/PIN/log.txt, pins/PIN/closed, feedback/N.properties.
 */
class StubServer private constructor(val dir: File, private val server: HttpServer, private val pool: ExecutorService) {
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    companion object {
        /** The shipped data, relative to the project folder. */
        val DATA = File("stubs/server/data")

        /** Starts on loopback; an empty or missing stateDir is first filled with a copy of [DATA]. */
        fun start(stateDir: File, port: Int = 0): StubServer {
            if (stateDir.list().isNullOrEmpty()) DATA.copyRecursively(stateDir, overwrite = true)
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val pool = Executors.newCachedThreadPool()
            val stub = StubServer(stateDir, server, pool)
            server.createContext("/") { stub.handle(it) }
            server.executor = pool
            server.start()
            return stub
        }
    }

    private class Answer(val code: Int, val body: ByteArray, val type: String = "application/json")

    private class Request(val ex: HttpExchange) {
        val query = form(ex.requestURI.rawQuery)
        val fields = mutableMapOf<String, String>()
        val files = mutableMapOf<String, Pair<String, ByteArray>>()

        init {
            val body = ex.requestBody.readBytes()
            val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
            if (type.startsWith("multipart/form-data")) {
                val boundary = "--" + type.substringAfter("boundary=").substringBefore(';').trim('"')
                for (part in String(body, Charsets.ISO_8859_1).split(boundary).drop(1)) {
                    if (part.startsWith("--")) break
                    val head = part.substringBefore("\r\n\r\n")
                    val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
                    val name = Regex("; name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
                    val fileName = Regex("; filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                    if (fileName != null) files[name] = File(fileName).name to content else fields[name] = String(content)
                }
            } else fields += form(String(body))
        }

        fun q(name: String) = query[name] ?: fields[name]
    }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val answer = try {
            route(Request(ex))
        } catch (e: Exception) {
            err(500, 5999, e.toString())
        }
        ex.responseHeaders.add("Content-Type", answer.type)
        ex.sendResponseHeaders(answer.code, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
        ex.responseBody.use { it.write(answer.body) }
    }

    private fun route(r: Request): Answer {
        val path = r.ex.requestURI.path.removePrefix("/amr/v6")
        val post = r.ex.requestMethod == "POST"
        val pinCall = Regex("/pins/([^/]+)/(sessions|script|files|files/chunk|close|abandon|log|feedback)").matchEntire(path)
        val staticPins = Regex("/project/([^/]+)/staticPins").matchEntire(path)
        return when {
            post && path == "/login" -> login(r)
            !post && path == "/projects" -> projects(r)
            !post && staticPins != null -> staticPins(r, staticPins.groupValues[1])
            post && path == "/feedback" -> feedback(r, null)
            pinCall == null -> err(404, 404, "Not found: $path")
            post && pinCall.groupValues[2] == "sessions" -> session(r, pinCall.groupValues[1])
            else -> pinCall(r, pinCall.groupValues[1], pinCall.groupValues[2], post)
        }
    }

    // ---- login, projects and tasks ----

    private fun login(r: Request): Answer {
        val email = r.q("email").orEmpty()
        val worker = if (safe(email)) load("workers/$email") else null
        if (worker == null || worker["password"] != r.q("password")) return err(401, 401, "Invalid email or password")
        if (worker["active"] != "true") return err(509, 509, "Inactive worker")
        val token = UUID.randomUUID().toString()
        file("tokens/$token").apply { parentFile.mkdirs() }.writeText(email)
        return ok(mapOf("access_token" to token, "cn_access_token" to UUID.randomUUID().toString(),
                "worker_cn_user_id" to worker["id"]))
    }

    /** The email of the worker whose token (given by login) is in the Authorization header. */
    private fun workerEmail(r: Request): String? {
        val token = r.ex.requestHeaders.getFirst("Authorization").orEmpty()
        return if (safe(token) && file("tokens/$token").isFile) file("tokens/$token").readText() else null
    }

    private fun workerProjects(email: String) = load("workers/$email")?.getProperty("projects").orEmpty().split(',').filter { it.isNotBlank() }

    private fun projects(r: Request): Answer {
        val email = workerEmail(r) ?: return err(401, 401, "Not logged in")
        return ok(workerProjects(email).mapNotNull { id ->
            load("projects/$id")?.let {
                mapOf("project_id" to id, "project_name" to it["name"], "connect_project_status" to it["status"], "type" to it["type"])
            }
        })
    }

    private fun staticPins(r: Request, projectId: String): Answer {
        val email = workerEmail(r) ?: return err(401, 401, "Not logged in")
        if (projectId !in workerProjects(email)) return err(404, 404, "No such project")
        val script = load("projects/$projectId")!!["script"]
        return ok(pins().filter { (pin, p) ->
            p["project"] == projectId && p.getProperty("worker", "").let { it == "" || it == email } && !file("pins/$pin/closed").exists()
        }.map { (pin, p) ->
            mapOf("pin" to pin, "pinId" to (pin.toIntOrNull() ?: 0), "scriptId" to script,
                    "scriptNumber" to p["number"], "script_name" to "${p["name"] ?: script}")
        })
    }

    private fun pins() = (file("pins").listFiles() ?: emptyArray()).filter { it.name.endsWith(".properties") }
            .map { it.name.removeSuffix(".properties") to load("pins/${it.name.removeSuffix(".properties")}")!! }
            .sortedBy { it.first }

    // ---- sessions and the script ----

    /** POST pins/{pin}/sessions: {pin} is a PIN of the project, or a worker's id for a dynamic project (a new PIN). */
    private fun session(r: Request, pinOrWorker: String): Answer {
        val projectId = r.q("projectID").orEmpty()
        val project = (if (safe(projectId)) load("projects/$projectId") else null) ?: return err(401, 401, "Unknown project")
        if (r.q("os") != "android") return sub(5013, "Invalid OS")
        if (older(r.q("app_version").orEmpty(), project.getProperty("min_app_version", "0"))) return sub(5012, "App update required")
        var pin = pinOrWorker
        var pinProps = if (safe(pin)) load("pins/$pin") else null
        if (pinProps == null) {
            val email = workerEmail(r)
            if (email == null || load("workers/$email")?.get("id") != pinOrWorker || project["type"] != "dynamic" ||
                    projectId !in workerProjects(email)) return err(401, 401, "Incorrect PIN")
            pin = ((pins().mapNotNull { it.first.toIntOrNull() }.maxOrNull() ?: 100000) + 1).toString()
            val number = pins().count { it.second["project"] == projectId } + 1
            pinProps = Properties().apply { putAll(mapOf("project" to projectId, "number" to "$number", "worker" to email)) }
        }
        if (pinProps["project"] != projectId) return err(401, 401, "Incorrect PIN")
        val total = promptCount(file("scripts/${project["script"]}")) ?: return sub(5017, "Invalid script")
        if (total <= uploads(pin).count { it.second["uploaded"] == "true" }) return sub(5011, "No prompts available")
        pinProps["email"] = r.q("email").orEmpty()
        save(file("pins/$pin.properties"), pinProps)
        val host = r.ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"
        return sub(5000, "OK", mapOf("pin" to pin, "projectID" to projectId.toIntOrNull(), "number" to pinProps["number"],
                "project" to project["name"], "scriptPath" to "http://$host/amr/v6/pins/$pin/script",
                "language" to project["language"], "isBluetooth" to (project["bluetooth"] == "true")))
    }

    /** Number of prompts of a script folder, null when it holds no script the app reads. */
    private fun promptCount(script: File): Int? {
        val csv = File(script, "script.csv")
        if (csv.isFile) {
            var quoted = false
            var text = false
            var rows = 0
            for (c in csv.readText()) {
                if (c == '"') quoted = !quoted
                if (c == '\n' && !quoted) { if (text) rows++; text = false } else if (!c.isWhitespace()) text = true
            }
            return rows + (if (text) 1 else 0) - 1
        }
        val xml = listOf("Scripts/prompts.xml", "Scripts/testprompts.xml").map { File(script, it) }.firstOrNull { it.isFile }
        return xml?.let { Regex("<scriptitem[\\s>/]").findAll(it.readText()).count() }
    }

    private fun older(version: String, min: String): Boolean {
        val a = Regex("[0-9]+").findAll(version).map { it.value.toInt() }.toList()
        val b = Regex("[0-9]+").findAll(min).map { it.value.toInt() }.toList()
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d < 0
        }
        return false
    }

    /** The script folder zipped as zip tools zip a folder: an entry for each folder and file, paths relative to it. */
    private fun scriptZip(script: File): Answer {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            script.walkTopDown().filter { it != script }.sortedBy { it.path }.forEach {
                val name = it.relativeTo(script).invariantSeparatorsPath
                zip.putNextEntry(ZipEntry(if (it.isDirectory) "$name/" else name))
                if (it.isFile) zip.write(it.readBytes())
                zip.closeEntry()
            }
        }
        return Answer(200, out.toByteArray(), "application/zip")
    }

    // ---- calls on a PIN's session ----

    private fun pinCall(r: Request, pin: String, call: String, post: Boolean): Answer {
        val pinProps = if (safe(pin)) load("pins/$pin") else null
        if (pinProps == null || pinProps["project"] != r.q("projectID")) return err(401, 5006, "Session not found")
        val project = load("projects/${pinProps["project"]}")!!
        return when {
            !post && call == "script" -> scriptZip(file("scripts/${project["script"]}"))
            !post && call == "files" -> sub(5000, "OK", mapOf(
                    "uploaded" to uploads(pin).filter { it.second["uploaded"] == "true" }.map { (_, info) ->
                        mapOf("promptnum" to info["promptnum"].toString().toInt(), "corpuscode" to info["corpuscode"], "skipped" to (info["skipped"] == "true"))
                    },
                    "uploading" to uploads(pin).filter { it.second["uploaded"] != "true" }.mapNotNull { (dir, info) -> uploading(dir, info) },
                    "numskippable" to project.getProperty("numskippable", "0").toInt()))
            !post -> err(405, 405, "Method not allowed")
            call == "files" -> upload(r, pin)
            call == "files/chunk" -> uploadChunk(r, pin)
            call == "close" -> { file("pins/$pin/closed").apply { parentFile.mkdirs() }.writeText("${System.currentTimeMillis()}"); sub(5000, "Session closed") }
            call == "abandon" -> { file("pins/$pin/uploads").deleteRecursively(); file("pins/$pin/closed").delete(); sub(5000, "Session abandoned") }
            call == "log" -> { file("pins/$pin").mkdirs(); file("pins/$pin/log.txt").appendText(r.q("message").orEmpty() + "\n"); sub(5000, "Logged") }
            call == "feedback" -> feedback(r, pin)
            else -> err(404, 404, "Not found")
        }
    }

    /** Each prompt's upload folder of a PIN with its info.properties. */
    private fun uploads(pin: String) = (file("pins/$pin/uploads").listFiles() ?: emptyArray()).filter { it.isDirectory }
            .sortedBy { it.name.substringBefore('_').toIntOrNull() }.map { it to props(File(it, "info.properties")) }

    /** A half uploaded prompt: its stored chunks, or a conversation's sequences. */
    private fun uploading(dir: File, info: Properties): Map<String, Any?>? {
        val id = mapOf("promptnum" to info["promptnum"].toString().toInt(), "corpuscode" to info["corpuscode"])
        if (info["prompttype"] != "conversation") return chunkNames(dir).takeIf { it.isNotEmpty() }?.let { id + ("chunks" to it) }
        val seqs = (dir.listFiles() ?: emptyArray()).mapNotNull { Regex("seq([0-9]+)").matchEntire(it.name)?.groupValues?.get(1) } +
                info.stringPropertyNames().mapNotNull { it.removePrefix("seq.").takeIf { s -> s != it } }
        return id + ("sequences" to seqs.distinct().sortedBy { it.toInt() }.associateWith {
            mapOf("chunks" to chunkNames(File(dir, "seq$it")), "uploaded" to (info["seq.$it"] != null))
        })
    }

    private fun chunkNames(slot: File) = (File(slot, "chunks").list() ?: emptyArray()).sortedBy { it.substringBefore('.').toInt() }

    private fun promptDir(r: Request, pin: String): File? {
        val num = r.q("promptnum")?.toIntOrNull()
        val code = r.q("corpuscode").orEmpty()
        return if (num == null || !safe(code)) null else file("pins/$pin/uploads/${num}_$code")
    }

    private fun promptInfo(r: Request, dir: File) = props(File(dir, "info.properties")).apply {
        listOf("promptnum", "corpuscode", "prompttype", "transcription", "predictedTx", "deviceinfo").forEach { n -> r.q(n)?.let { this[n] = it } }
    }

    /** POST pins/{pin}/files: one whole file (or none, for instructions and skipped prompts). */
    private fun upload(r: Request, pin: String): Answer {
        val dir = promptDir(r, pin) ?: return bad("promptnum and corpuscode needed")
        if (r.q("resetconvo") == "true") dir.deleteRecursively()
        val info = promptInfo(r, dir)
        val file = r.files["file"]
        if (r.q("skipped") == "true") info["skipped"] = "true"
        else if (file != null) return store(r, dir, info, file.first, file.second)
        else if (info["prompttype"] != "instruction") return bad("No file")
        info["uploaded"] = "true"
        save(File(dir, "info.properties"), info)
        return sub(5000, "Uploaded")
    }

    /** POST pins/{pin}/files/chunk?chunknum=&totalchunks=: one 1-based chunk; the file is joined when all are in. */
    private fun uploadChunk(r: Request, pin: String): Answer {
        val dir = promptDir(r, pin) ?: return bad("promptnum and corpuscode needed")
        val (name, bytes) = r.files["chunk"] ?: return bad("No chunk")
        val num = r.q("chunknum")?.toIntOrNull()
        val total = r.q("totalchunks")?.toIntOrNull()
        if (num == null || total == null || num !in 1..total) return bad("Bad chunknum or totalchunks")
        if (r.q("resetconvo") == "true") dir.deleteRecursively()
        val info = promptInfo(r, dir)
        val convo = info["prompttype"] == "conversation"
        if (convo && info["convohash"] != null && info["convohash"] != r.q("convohash")) return convoReset(dir)
        val slot = if (convo) File(dir, "seq${r.q("sequenceno")?.toIntOrNull() ?: return bad("No sequenceno")}") else dir
        val chunks = File(slot, "chunks")
        if (r.q("resetchunks") == "true") chunks.deleteRecursively()
        if (!md5(bytes).equals(r.q("chunkhash"), true)) return err(400, 5002, "Chunk hash mismatch")
        chunks.mkdirs()
        File(chunks, "$num.chunk").writeBytes(bytes)
        save(File(dir, "info.properties"), info)
        val parts = (1..total).map { File(chunks, "$it.chunk") }
        if (!parts.all { it.isFile }) return sub(5000, "Chunk stored", mapOf("completed" to false, "uploaded" to chunkNames(slot)))
        val whole = ByteArrayOutputStream().apply { parts.forEach { write(it.readBytes()) } }.toByteArray()
        chunks.deleteRecursively()
        slot.takeIf { convo }?.delete()
        val answer = store(r, dir, info, name.replace(Regex("\\.[0-9]+\\.chunk$"), ""), whole)
        return if (answer.code != 200) answer else sub(5000, "File joined", mapOf("completed" to true, "uploaded" to parts.map { it.name }))
    }

    /** Keeps a whole file after checking its filehash; a conversation is uploaded when all its sequences are in. */
    private fun store(r: Request, dir: File, info: Properties, name: String, bytes: ByteArray): Answer {
        if (!md5(bytes).equals(r.q("filehash"), true)) return err(400, 5002, "File hash mismatch")
        if (info["prompttype"] == "conversation") {
            val hash = r.q("convohash").orEmpty()
            if (info["convohash"] != null && info["convohash"] != hash) return convoReset(dir)
            val seq = r.q("sequenceno")?.toIntOrNull() ?: return bad("No sequenceno")
            val count = r.q("sequencecount")?.toIntOrNull() ?: return bad("No sequencecount")
            info["convohash"] = hash
            info["sequencecount"] = "$count"
            info["seq.$seq"] = md5(bytes)
            info["speaker.$seq"] = r.q("speakerno").orEmpty()
            dir.mkdirs()
            File(dir, name).writeBytes(bytes)
            val hashes = (1..count).map { info.getProperty("seq.$it") }
            if (hashes.any { it == null }) {
                save(File(dir, "info.properties"), info)
                return sub(5000, "Sequence stored")
            }
            if (md5(hashes.joinToString("").toByteArray()) != hash) return convoReset(dir)
        } else {
            dir.mkdirs()
            File(dir, name).writeBytes(bytes)
            info["filehash"] = md5(bytes)
        }
        info["uploaded"] = "true"
        save(File(dir, "info.properties"), info)
        return sub(5000, "Uploaded")
    }

    /** The conversation on the server no longer matches the app's: dropped, to be sent again whole. */
    private fun convoReset(dir: File): Answer {
        dir.deleteRecursively()
        return err(400, 5015, "Conversation changed; upload it again")
    }

    private fun feedback(r: Request, pin: String?): Answer {
        val fields = listOf("name", "email", "content", "log", "os", "app_version")
        if (fields.take(3).any { r.q(it).isNullOrBlank() }) return bad("name, email and content needed")
        val dir = file("feedback").apply { mkdirs() }
        val p = Properties()
        fields.forEach { p[it] = r.q(it).orEmpty() }
        if (pin != null) { p["pin"] = pin; p["projectID"] = r.q("projectID") }
        save(File(dir, "${(dir.list()?.size ?: 0) + 1}.properties"), p)
        return sub(5000, "Feedback stored")
    }

    // ---- helpers ----

    private fun file(path: String) = File(dir, path)
    private fun props(f: File) = Properties().apply { if (f.isFile) f.reader().use { load(it) } }
    private fun load(name: String) = file("$name.properties").takeIf { it.isFile }?.let { props(it) }
    private fun save(f: File, p: Properties) {
        f.parentFile.mkdirs()
        f.writer().use { p.store(it, null) }
    }

    private fun safe(s: String) = s.isNotEmpty() && !s.startsWith(".") && s.all { it.isLetterOrDigit() || it in "@._-+" }
    private fun md5(b: ByteArray) = MessageDigest.getInstance("MD5").digest(b).joinToString("") { "%02x".format(it) }

    private fun ok(v: Any?) = Answer(200, json(v).toByteArray())
    private fun sub(code: Int, status: String, result: Any? = null) =
            ok(mapOf("subErrorCode" to code, "subStatus" to status) + (if (result != null) mapOf("result" to result) else emptyMap()))
    private fun bad(status: String) = err(400, 400, status)
    private fun err(http: Int, code: Int, status: String) =
            Answer(http, json(mapOf("subErrorCode" to code, "subStatus" to status)).toByteArray())
}

private fun form(s: String?) = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
    val kv = it.split('=', limit = 2)
    URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
}

private fun json(v: Any?): String = when (v) {
    null -> "null"
    is Map<*, *> -> v.entries.joinToString(",", "{", "}") { json(it.key.toString()) + ":" + json(it.value) }
    is Iterable<*> -> v.joinToString(",", "[", "]") { json(it) }
    is Number, is Boolean -> v.toString()
    else -> v.toString().map { c -> if (c == '"' || c == '\\') "\\$c" else if (c < ' ') "\\u%04x".format(c.code) else "$c" }
            .joinToString("", "\"", "\"")
}

/** Standalone: `StubServerKt [stateDir [port]]`; without stateDir a temporary copy of the shipped data is used. */
fun main(args: Array<String>) {
    val stateDir = args.getOrNull(0)?.let { File(it) } ?: Files.createTempDirectory("amr-stub").toFile()
    val stub = StubServer.start(stateDir, args.getOrNull(1)?.toInt() ?: 8080)
    println("Stand-in collection server on ${stub.url}, state in ${stateDir.absolutePath}; run the app with -Damr.server=${stub.url}")
}
