// Stand-in for LiveKit's Room (io.livekit:livekit-android): it asks the server at the url it is
// given for the room's participants and their connection quality instead of opening WebRTC.
package io.livekit.android.room

import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class Room internal constructor() {
    val localParticipant = LocalParticipant()
    @Volatile var remoteParticipants: Map<Participant.Identity, RemoteParticipant> = emptyMap()
        private set

    suspend fun connect(url: String, token: String) = withContext(Dispatchers.IO) {
        val address = url.replaceFirst(Regex("^ws"), "http").trimEnd('/') + "/rtc?access_token=" + URLEncoder.encode(token, "UTF-8")
        val c = URL(address).openConnection() as HttpURLConnection
        val answer = try {
            if (c.responseCode != 200) throw IOException("Could not connect to $url")
            JSONObject(c.inputStream.bufferedReader().use { it.readText() })
        } finally {
            c.disconnect()
        }
        val remote = LinkedHashMap<Participant.Identity, RemoteParticipant>()
        val list = answer.getJSONArray("participants")
        for (i in 0 until list.length()) {
            val item = list.getJSONObject(i)
            val quality = ConnectionQuality.valueOf(item.optString("quality", "UNKNOWN"))
            if (item.optBoolean("local")) localParticipant.connectionQuality = quality
            else remote[Participant.Identity(item.getString("identity"))] = RemoteParticipant(quality)
        }
        // Unlike the LiveKit SDK, which keeps participants and their quality updated from server
        // events, this stub reads them once per connect, so they stay fixed until the next connect
        // or disconnect.
        remoteParticipants = remote
    }

    fun disconnect() {
        remoteParticipants = emptyMap()
        localParticipant.connectionQuality = ConnectionQuality.LOST
    }
}
