package ru.teltaren.club

import android.app.Service
import android.content.Intent
import android.os.IBinder
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Holds one call's room while it runs: joins when started with "sid", leaves when stopped.
 * Native53.callQuality reads [instance] and [connection] by reflection.
 */
class IntercomService : Service() {
    companion object {
        @JvmField @Volatile var instance: IntercomService? = null
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var sid = ""
    @Volatile private var connection: Room? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getStringExtra("sid") ?: ""
        // One call per run; the id goes into API paths, so only 32 lowercase hex characters pass.
        if (sid.isNotEmpty() || !id.matches(Regex("[a-f0-9]{32}"))) return START_NOT_STICKY
        sid = id
        instance = this
        scope.launch {
            try {
                val answer = api("join")
                val room = LiveKit.create(applicationContext)
                room.connect(answer.getString("url"), answer.getString("token"))
                connection = room
            } catch (e: Exception) {
                // Not joined: callQuality keeps answering "{}".
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        instance = null
        connection?.disconnect()
        connection = null
        scope.cancel()
        if (sid.isNotEmpty()) CoroutineScope(Dispatchers.IO).launch { runRoomLeave() }
        super.onDestroy()
    }

    /**
     * POSTs the action for this call with the session's token, only to the server the session
     * belongs to (Native53.session refuses any other), and returns the parsed answer.
     */
    private suspend fun api(action: String): JSONObject = withContext(Dispatchers.IO) {
        val token = Native53.session(this@IntercomService).getString("token")
        val c = URL("https://app.example/api/intercom/$sid/$action").openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 8000
            c.readTimeout = 8000
            c.instanceFollowRedirects = false
            c.requestMethod = "POST"
            c.setRequestProperty("Authorization", "Bearer $token")
            c.setRequestProperty("Content-Type", "application/json")
            c.doOutput = true
            c.outputStream.use { it.write("{}".toByteArray()) }
            if (c.responseCode != 200) throw IOException()
            JSONObject(c.inputStream.bufferedReader().use { it.readText() })
        } finally {
            c.disconnect()
        }
    }

    /**
     * Отправляет `leave` с таймаутом 10 с; любая ошибка подавляется.
     */
    private suspend fun runRoomLeave(): Any? {
        return try {
            withTimeout(10_000) { api("leave") }
        } catch (e: Exception) {
            // Timeout cancellation is an Exception too, so it also returns Unit.
            Unit
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
