// Stand-in for LiveKit's participants (io.livekit:livekit-android): each only carries the
// connection quality that the server stand-in reported for it.
package io.livekit.android.room.participant

enum class ConnectionQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }

open class Participant internal constructor(quality: ConnectionQuality) {
    data class Identity(val value: String)

    @Volatile var connectionQuality = quality
        internal set
}

class LocalParticipant internal constructor() : Participant(ConnectionQuality.UNKNOWN)

class RemoteParticipant internal constructor(quality: ConnectionQuality) : Participant(quality)
