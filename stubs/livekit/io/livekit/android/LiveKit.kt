// Stand-in for LiveKit's Android SDK (io.livekit:livekit-android), whose WebRTC is native Android
// code that this JVM cannot load. Only what IntercomService and Native53.callQuality use.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room()
}
