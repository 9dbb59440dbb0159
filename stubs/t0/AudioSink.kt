// Stand-in for the audio sink of the media player, with the members that DatabaseHandler.invoke reads.
package t0

import android.media.AudioFormat

import io.flutter.plugin.platform.c_2

import java.util.concurrent.atomic.AtomicInteger

/** The sink's track: its audio format. */
class y_2(@JvmField val a: AudioFormat)

/** A sink's entry: its track and the sink it belongs to. */
class D_2(@JvmField val a: y_2, @JvmField val b: G_2)

/** The sink's listener: the renderer it reports to. */
class SinkListener(@JvmField val a: r0.b_2)

/** The output buffer: its size in bytes. */
class m_2(@JvmField val f: Int)

/**
 * The sink: its current entry (j_2), listener (n), buffer config (p), track (t), the start of its
 * playback on the elapsedRealtime clock (W), whether it may wake the renderer (O) and a flag that
 * kind 11 sets (N).
 */
class G_2(
    @JvmField val n: SinkListener?,
    @JvmField val p: c_2,
    @JvmField val t: y_2,
    @JvmField val W: Long,
    @JvmField val O: Boolean,
) {
    @JvmField var j_2: D_2? = null
    @JvmField var N = false

    companion object {
        @JvmField val c0 = AtomicInteger()
    }
}

/** A sink's release report. */
class H_2 : Exception()

/** The renderer that owns the sink's dispatcher (Y0) and wake-up listener (Y). */
class I_2(@JvmField val Y0: N0.E_2, @JvmField val Y: r0.E_2?) : r0.b_2()

/** The sink seen by the renderer's pending work. */
class C_2(@JvmField val a: G_2)

/** Hands its values to the dispatcher's listener. */
class n_2(private val dispatcher: N0.E_2, private vararg val values: Any?) : Runnable {

    override fun run() {
        dispatcher.listener(values.toList())
    }

}
