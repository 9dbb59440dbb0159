/*
 * Tests DatabaseHandler, chiefly invoke with kinds 0 to 12, under Robolectric. The dispatcher
 * built for renderer appends every posted event to events, and the other callback counts wakeUps;
 * JUnit makes a new instance per test, so both start empty. entry() builds a fresh G_2 and its
 * D_2, and invoke() idles the main looper after each call so posted events are in events before
 * the assertions run.
 */
package firebase.database.handler

import android.media.AudioFormat
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.media3.common.C

import io.flutter.plugin.platform.c_2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import t0.C_2
import t0.D_2
import t0.G_2
import t0.H_2
import t0.I_2
import t0.SinkListener
import t0.m_2
import t0.y_2

@RunWith(RobolectricTestRunner::class)
class DatabaseHandlerEventsTest {

    private val events = mutableListOf<List<Any?>>()
    private var wakeUps = 0
    private val track = y_2(AudioFormat.Builder().setSampleRate(48_000).build())
    private val renderer = I_2(N0.E_2(Handler(Looper.getMainLooper())) { events.add(it) }, r0.E_2 { wakeUps++ })

    /** A sink with frame size [frameSize] and a 19200-byte buffer, and its current entry. */
    private fun entry(frameSize: Int = 4, listener: SinkListener? = SinkListener(renderer), wakes: Boolean = true): D_2 {
        // The start time is 250 ms back; Robolectric's clock stands still unless advanced, so the
        // tests expect exactly 250 as the elapsed time.
        val sink = G_2(listener, c_2(frameSize, m_2(19_200)), track, SystemClock.elapsedRealtime() - 250, wakes)
        sink.j_2 = D_2(track, sink)
        return sink.j_2!!
    }

    private fun invoke(kind: Int, target: Any) {
        DatabaseHandler(kind).invoke(target)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun kinds0To6RequireTheirTargetType() {
        DatabaseHandler(6).invoke(s0.i_2())
        assertThrows(ClassCastException::class.java) { DatabaseHandler(0).invoke("other") }
    }

    @Test
    fun kind8PostsBufferSizeDurationAndElapsedTime() {
        invoke(8, entry())
        // The expected 100 fits 19 200 bytes at 4 bytes per frame, which is 4 800 frames lasting
        // 100 ms at 48 000 Hz; a frame size of -1 is expected to give C.TIME_UNSET instead.
        assertEquals(listOf(listOf<Any>(19_200, 100L, 250L)), events)
        invoke(8, entry(frameSize = -1))
        assertEquals(listOf<Any>(19_200, C.TIME_UNSET, 250L), events.last())
        val stale = entry()
        stale.b.j_2 = null
        invoke(8, stale)
        invoke(8, entry(listener = null))
        val noHandler = I_2(N0.E_2(null) { events.add(it) }, null)
        invoke(8, entry(listener = SinkListener(noHandler)))
        // Only the first two calls post: the entry whose b.j_2 was cleared, the null listener and
        // the dispatcher with no handler each add nothing.
        assertEquals(2, events.size)
    }

    @Test
    fun kind9CountsDownAndPostsTheReleaseEvent() {
        val before = G_2.c0.get()
        invoke(9, entry(listener = null))
        invoke(9, entry())
        // The counter falls by one per call even with no listener, while only the call with a
        // listener posts an event.
        assertEquals(before - 2, G_2.c0.get())
        assertTrue(events.single()[0] is H_2)
        assertEquals(0, events.single()[1])
    }

    @Test
    fun kinds10And11ActOnTheCurrentEntryOnly() {
        invoke(10, entry())
        invoke(10, entry(wakes = false))
        val stale = entry()
        stale.b.j_2 = null
        invoke(10, stale)
        // Of the three kind-10 calls only the first counts: the second's sink was built with wakes
        // false and the third's b.j_2 was cleared.
        assertEquals(1, wakeUps)
        val current = entry()
        invoke(11, current)
        invoke(11, stale)
        assertTrue(current.b.N)
        assertFalse(stale.b.N)
    }

    @Test
    fun otherKindsRequireThePendingValue() {
        val sink = C_2(entry().b)
        invoke(12, sink)
        renderer.H = K0.p_2()
        // The call passes with renderer.H null, is expected to throw once H is set with f still
        // null, and passes again once f is set.
        assertThrows(NullPointerException::class.java) { invoke(12, sink) }
        renderer.H!!.f = "ready"
        invoke(12, sink)
    }

    @Test
    fun iSetsTheFlagUntilTheShieldReportsACrash() {
        DatabaseHandler(0).i(true)
        assertTrue(k2.d_2.f.get())
        DatabaseHandler(0).i(false)
        assertFalse(k2.d_2.f.get())
        // Adds the class to E2.a_2's crashing set, so a_2.b reports it from then on.
        E2.a_2.a(IllegalStateException(), k2.d_2::class.java)
        DatabaseHandler(0).i(true)
        assertFalse(k2.d_2.f.get())
    }

    @Test
    fun gThrowsAndApplyListsTheValue() {
        assertThrows(ClassCastException::class.java) { DatabaseHandler(0).g { "value" } }
        assertThrows(NullPointerException::class.java) { DatabaseHandler(0).g { null } }
        assertEquals(listOf("held"), DatabaseHandler(0).apply(I0.h_2("held")))
    }

}
