/*
 * Talks to a lobby server over HTTP: it lists and fetches sessions as JSON, and it announces a
 * hosted session with a form-encoded POST. Every call builds its address with buildUrl, which
 * normalizes the base URL and appends an endpoint suffix. It then calls request, which returns the
 * status code and body without judging them. The public functions check the code, turn failures
 * into IOException and pass the body to a parser. formatLobbyCrc gives the 8-digit hex form used
 * for game CRCs.
 */
package com.pelreno.libretrodroid

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the low 32 bits are kept before formatting, so 0x1F becomes "0000001F" and -1 becomes
 * "FFFFFFFF".
 */
internal fun formatLobbyCrc(value: Long): String = String.format(Locale.US, "%08X", value and 0xffff_ffffL)

object NetplayLobbyClient {
    // The connect and read limits are separate, and the read limit applies to each blocking read,
    // not to the whole call.
    private const val CONNECT_TIMEOUT_MS = 5000
    private const val READ_TIMEOUT_MS = 5000

    // Raw result of request: any status code, with the body read from either the normal stream or
    // the error stream.
    data class HttpResponse(val code: Int, val body: String)
    data class PublishedSession(val roomId: Int, val connectable: Boolean)
    data class PublishRequest(
        val username: String,
        val coreName: String,
        val coreVersion: String,
        val gameName: String,
        val gameCrc: String,
        val port: Int,
        val hasPassword: Boolean,
        val hasSpectatePassword: Boolean,
        val retroArchVersion: String,
        val frontend: String,
        val subsystemName: String,
        val forceMitm: Boolean,
        val mitmServer: String,
        val mitmSession: String,
        val mitmCustomAddr: String,
        val mitmCustomPort: Int?,
        val playerCount: Int?,
        val spectatorCount: Int?
    ) {
        /**
         * Builds the fields in a linked map so the form body sends them in this fixed order.
         */
        fun toFormFields(): Map<String, String> {
            val fields = linkedMapOf(
                "username" to username,
                "core_name" to coreName,
                "core_version" to coreVersion,
                "game_name" to gameName,
                "game_crc" to gameCrc,
                "port" to port.toString(),
                "has_password" to hasPassword.toString(),
                "has_spectate_password" to hasSpectatePassword.toString(),
                "force_mitm" to forceMitm.toString(),
                "retroarch_version" to retroArchVersion,
                "frontend" to frontend,
                "subsystem_name" to subsystemName,
                "mitm_server" to mitmServer,
                "mitm_session" to mitmSession,
                "mitm_custom_addr" to mitmCustomAddr,
                "mitm_custom_port" to (mitmCustomPort?.toString() ?: "")
            )
            // A null count leaves its key out entirely, whereas a null mitmCustomPort is still
            // sent as an empty value.
            playerCount?.let { fields["player_count"] = it.toString() }
            spectatorCount?.let { fields["spectator_count"] = it.toString() }
            return fields
        }
    }

    // Anything but 200 throws, and a 200 with a blank body yields an empty list.
    @JvmStatic
    fun listSessions(serverUrl: String): List<NetplayLobbySession> {
        val response = request(url = buildUrl(serverUrl, "list"), method = "GET")
        if (response.code != HttpURLConnection.HTTP_OK) {
            throw IOException("Failed to list lobby sessions (${response.code})")
        }
        return parseSessionList(response.body)
    }

    @JvmStatic
    fun getSession(serverUrl: String, roomId: Int): NetplayLobbySession? {
        val response = request(url = buildUrl(serverUrl, roomId.toString()), method = "GET")
        return when (response.code) {
            // Reuses the list parser and takes the first entry, so an empty array gives null, just
            // as a 404 does.
            HttpURLConnection.HTTP_OK -> parseSessionList(response.body).firstOrNull()
            HttpURLConnection.HTTP_NOT_FOUND -> null
            else -> throw IOException("Failed to get lobby session #$roomId (${response.code})")
        }
    }

    // Posts the request as UTF-8 form data to the add endpoint and returns the room id the server
    // assigned.
    internal fun publishSession(serverUrl: String, request: PublishRequest): PublishedSession {
        val response = request(
            url = buildUrl(serverUrl, "add"),
            method = "POST",
            body = buildFormBody(request.toFormFields()),
            contentType = "application/x-www-form-urlencoded; charset=UTF-8"
        )
        if (response.code != HttpURLConnection.HTTP_OK) {
            // 400 and 429 get their own messages, and the announcer forwards these as the failure
            // text.
            val message = when (response.code) {
                HttpURLConnection.HTTP_BAD_REQUEST -> "Lobby server rejected the session announcement"
                429 -> "Lobby server rate-limited the session announcement"
                else -> "Failed to publish lobby session (${response.code})"
            }
            throw IOException(message)
        }
        return parsePublishedSession(response.body)
    }

    // Returns the status instead of throwing on HTTP errors; network failures, timeouts and
    // malformed URLs still throw from the connection calls.
    private fun request(
        url: String,
        method: String,
        body: ByteArray? = null,
        contentType: String? = null
    ): HttpResponse {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.instanceFollowRedirects = true
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json, text/plain;q=0.9, */*;q=0.8")
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.setRequestProperty("Pragma", "no-cache")

            if (body != null) {
                connection.doOutput = true
                contentType?.let {
                    connection.setRequestProperty("Content-Type", it)
                }
                // The body must be written before responseCode is read, because reading the code
                // sends the request and the output stream can no longer be opened after that.
                connection.outputStream.use { it.write(body) }
            }

            val code = connection.responseCode
            // 2xx bodies come from inputStream; other codes use errorStream, which can be null,
            // and orEmpty turns that case into an empty body.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val responseBody = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            return HttpResponse(code, responseBody)
        } finally {
            // The connection is released even when writing or reading throws.
            connection.disconnect()
        }
    }

    private fun buildUrl(rawServerUrl: String, suffix: String): String {
        val baseUrl = rawServerUrl.trim()
        // A blank URL throws the same IOException type as HTTP failures, so callers handle both
        // cases alike.
        if (baseUrl.isBlank()) {
            throw IOException("Lobby server URL is empty")
        }
        val normalizedBaseUrl = if (baseUrl.startsWith("http://") || baseUrl.startsWith("https://")) {
            baseUrl
        } else {
            "http://$baseUrl"
        }
        return "${normalizedBaseUrl.trimEnd('/')}/$suffix"
    }

    // Each key and value is percent-encoded as UTF-8 form data, with spaces becoming '+', and the
    // pairs are joined with '&'.
    private fun buildFormBody(fields: Map<String, String>): ByteArray {
        return fields.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, Charsets.UTF_8.name())}=${URLEncoder.encode(value, Charsets.UTF_8.name())}"
        }.toByteArray(Charsets.UTF_8)
    }

    // The add endpoint answers with plain "key=value" lines rather than JSON.
    private fun parsePublishedSession(body: String): PublishedSession {
        // Each line is split at its first '=', so a value may itself contain '='. Lines without
        // '=' are skipped, and a repeated key keeps its last value.
        val values = linkedMapOf<String, String>()
        body.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && it.contains('=') }
            .forEach { line ->
                val separator = line.indexOf('=')
                values[line.substring(0, separator)] = line.substring(separator + 1)
            }
        // Anything other than exactly status=OK throws, even when the HTTP response was 200.
        if (values["status"] != "OK") {
            throw IOException("Lobby server returned an invalid session response")
        }
        // The lines status=OK, id=12 and connectable=1 give room 12 as connectable; connectable is
        // false for any value but 1, and a missing or non-numeric id throws.
        val roomId = values["id"]?.toIntOrNull()
            ?: throw IOException("Lobby server did not return a room id")
        return PublishedSession(
            roomId = roomId,
            connectable = values["connectable"] == "1"
        )
    }

    // Expects a JSON array whose items wrap each session in a "fields" object, and skips items
    // that are not objects or lack fields. A body that is not a JSON array throws JSONException
    // from org.json, not IOException.
    private fun parseSessionList(body: String): List<NetplayLobbySession> {
        if (body.isBlank()) {
            return emptyList()
        }

        val sessions = JSONArray(body)
        return buildList(sessions.length()) {
            for (i in 0 until sessions.length()) {
                val item = sessions.optJSONObject(i) ?: continue
                val fields = item.optJSONObject("fields") ?: continue
                add(parseSession(fields))
            }
        }
    }

    // Missing keys take the org.json defaults of an empty string, 0 or false, except for the two
    // counts. roomName repeats username and gameId repeats gameCrc.
    private fun parseSession(fields: JSONObject): NetplayLobbySession {
        val username = fields.optString("username")
        val gameCrc = fields.optString("game_crc")
        return NetplayLobbySession().apply {
            id = fields.optInt("id")
            this.username = username
            roomName = username
            country = fields.optString("country")
            gameName = fields.optString("game_name")
            this.gameCrc = gameCrc
            gameId = gameCrc
            coreName = fields.optString("core_name")
            coreVersion = fields.optString("core_version")
            subsystemName = fields.optString("subsystem_name")
            frontend = fields.optString("frontend")
            retroarchVersion = fields.optString("retroarch_version")
            ip = fields.optString("ip")
            port = fields.optInt("port")
            mitmIp = fields.optString("mitm_ip")
            mitmPort = fields.optInt("mitm_port")
            mitmSession = fields.optString("mitm_session")
            hostMethod = fields.optInt("host_method")
            hasPassword = fields.optBoolean("has_password")
            hasSpectatePassword = fields.optBoolean("has_spectate_password")
            connectable = fields.optBoolean("connectable")
            isRetroArch = fields.optBoolean("is_retroarch")
            // A missing count becomes -1, which keeps it distinct from a reported count of 0.
            playerCount = fields.optInt("player_count", -1)
            spectatorCount = fields.optInt("spectator_count", -1)
            created = fields.optString("created")
            updated = fields.optString("updated")
        }
    }
}
