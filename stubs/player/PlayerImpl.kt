// Stand-in for the media player (not public in media3): only its thread check and current tracks.
package player

import android.os.Looper

import androidx.media3.common.Tracks

class PlayerImpl(val applicationLooper: Looper, val currentTracks: Tracks) {

    fun verifyApplicationThread() {
        // This stub always throws, while the media3 player can be set to only log a warning.
        if (Thread.currentThread() != applicationLooper.thread) {
            throw IllegalStateException("Player is accessed on the wrong thread.")
        }
    }

}
