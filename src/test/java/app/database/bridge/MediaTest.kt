/*
 * Robolectric tests for PigeonChannelHandler's extractor factory and its apply, and for
 * TsSampleProducer used both as a section reader and as a line reader. All input is built in
 * memory: frames() makes repeated byte patterns, sniffs() feeds them to one extractor through a
 * DataReader over a cursor field, and Output records announced formats and sample metadata.
 */
package app.database.bridge

import android.os.Looper

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.ts.TsPayloadReader

import java.io.BufferedReader
import java.io.StringReader
import java.util.ArrayDeque
import java.util.concurrent.Executors

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

import org.robolectric.RobolectricTestRunner

import player.PlayerImpl

/**
 * Robolectric provides the main Looper that PlayerImpl and the thread check need.
 */
@RunWith(RobolectricTestRunner::class)
class MediaTest {

    /** Bytes of [count] frames, each [frame] bytes from [header] on, the rest zero. */
    private fun frames(count: Int, frame: Int, vararg header: Int) =
        ByteArray(count * frame) { i -> header.getOrElse(i % frame) { 0 }.toByte() }

    /**
     * Sniffs with the single extractor of a kind, reading data through a DataReader lambda. For
     * example, with 10 bytes and requests of 4, the reads return 4, 4, 2 and then end-of-input.
     */
    private fun sniffs(kind: Int, data: ByteArray): Boolean {
        val reader = DataReader { buffer, offset, length ->
            var read = C.RESULT_END_OF_INPUT
            // Once position reaches data.size, every read reports end-of-input.
            if (position < data.size) {
                // Never copies more than is left. With 3 bytes left and length 8, it copies 3.
                read = minOf(length, data.size - position)
                System.arraycopy(data, position, buffer, offset, read)
                position += read
            }
            read
        }
        // Resets the shared cursor, because the field survives between calls in one test. Without
        // the reset, a second sniff would hit end-of-input at once.
        position = 0
        // single() fails the test unless the kind yields exactly one extractor. The input's length
        // is given as data.size.
        return PigeonChannelHandler(kind).createExtractors().single().sniff(DefaultExtractorInput(reader, 0, data.size.toLong()))
    }

    /**
     * The cursor that the DataReader in sniffs advances.
     */
    private var position = 0

    @Test
    fun createExtractorsGivesOneExtractorOfEachKindsFormat() {
        // Kinds 5 to 9 each get input that their extractor must accept. Frame count, size and
        // header bytes differ per kind; for example, kind 9 gets five 188-byte frames that share
        // one leading byte and are otherwise zero.
        assertTrue(sniffs(5, frames(5, 128, 0x0B, 0x77, 0, 0, 0x00, 0x40)))
        assertTrue(sniffs(6, frames(5, 22, 0xAC, 0x40, 0x00, 0x12)))
        assertTrue(sniffs(7, frames(5, 100, 0xFF, 0xF1, 0x50, 0x80, 0x0C, 0x9F, 0xFC)))
        assertTrue(sniffs(8, frames(1, 20, 0, 0, 1, 0xBA, 0x44, 0, 0x04, 0, 0x04, 0x01, 0, 0, 0x03, 0, 0, 0, 1, 0xE0)))
        assertTrue(sniffs(9, frames(5, 188, 0x47)))
        // Kind 0 is checked with a short text header instead of generated frames.
        assertTrue(sniffs(0, "RIFF\u0024\u0000\u0000\u0000WAVE".toByteArray()))
        // Kind 0 rejects the input that kind 9 accepts, so sniff results really depend on the
        // kind.
        assertFalse(sniffs(0, frames(5, 188, 0x47)))
        // Each createExtractors call builds new extractor instances, so two callers never share
        // one.
        assertNotSame(PigeonChannelHandler(9).createExtractors()[0], PigeonChannelHandler(9).createExtractors()[0])
    }

    /**
     * Plays both output roles. track() returns this, so every track's formats and samples land in
     * the same two lists.
     */
    private class Output : ExtractorOutput, TrackOutput {
        val formats = mutableListOf<Format>()
        val samples = mutableListOf<List<Long>>()
        override fun track(id: Int, type: Int): TrackOutput = this
        override fun endTracks() {}
        override fun seekMap(seekMap: SeekMap) {}
        override fun format(format: Format) {
            formats.add(format)
        }
        /**
         * Reports all length bytes as consumed without reading the input.
         */
        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int) = length
        /**
         * Advances the array past the sample bytes so the reader sees them consumed.
         */
        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) = data.skipBytes(length)
        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
            // Each sample is stored as [timeUs, flags, size] in Longs, to compare with lists such
            // as [0, 1, 3].
            samples.add(listOf(timeUs, flags.toLong(), size.toLong()))
        }
    }

    /**
     * Traces the section reader: it announces a format at init, and writes each consumed section
     * as one sample once the adjuster knows its offset.
     */
    @Test
    fun sectionReaderAnnouncesTheFormatAndWritesEachSectionAsASample() {
        val output = Output()
        val adjuster = TimestampAdjuster(0)
        val reader = TsSampleProducer("application/x-scte35")
        reader.init(adjuster, output, TsPayloadReader.TrackIdGenerator(0, 1))
        // The first format is announced by init alone, before any data arrives.
        assertEquals("video/mp2t", output.formats.single().containerMimeType)
        assertEquals("application/x-scte35", output.formats.single().sampleMimeType)

        // No sample is written until the adjuster has seen a timestamp.
        reader.consume(ParsableByteArray(3))
        assertTrue(output.samples.isEmpty())

        // 90_000 ticks of the 90 kHz clock is 1_000_000 µs, and the first sample time is 0. The
        // offset therefore becomes 0 − 1_000_000 = −1_000_000, and the adjusted time is 0.
        adjuster.adjustTsTimestamp(90_000)
        reader.consume(ParsableByteArray(3))
        reader.consume(ParsableByteArray(4))
        // Each consume yields one sample at time 0 with flags 1, and the size is the consumed
        // array's length, 3 and then 4.
        assertEquals(listOf(listOf(0L, 1L, 3L), listOf(0L, 1L, 4L)), output.samples)
        // Only two formats exist after three consumes: the initial one with a relative offset, and
        // one carrying the newly known offset. A format is announced again when the offset
        // changes, not once per sample.
        assertEquals(listOf(Format.OFFSET_SAMPLE_RELATIVE, -1_000_000L), output.formats.map { it.subsampleOffsetUs })

        adjuster.reset(5_000_000)
        // After reset(5_000_000), 180_000 ticks is 2_000_000 µs. The offset becomes 5_000_000 −
        // 2_000_000 = 3_000_000, and the sample lands at 5_000_000.
        adjuster.adjustTsTimestamp(180_000)
        reader.consume(ParsableByteArray(2))
        assertEquals(listOf(5_000_000L, 1L, 2L), output.samples.last())
        assertEquals(3_000_000L, output.formats.last().subsampleOffsetUs)
    }

    /**
     * Queued lines come first and untrimmed. Reader lines are trimmed, and empty or blank lines
     * are skipped, so "  a ", "", "   ", " b" yield only "a" and "b".
     */
    @Test
    fun lineReaderGivesQueuedLinesThenTrimmedReaderLines() {
        val reader = TsSampleProducer(ArrayDeque(listOf("  queued ")), BufferedReader(StringReader("  a \n\n   \n b\n")))
        assertTrue(reader.hasNextLine())
        assertEquals(listOf("  queued ", "a", "b"), List(3) { reader.nextLine() })
        assertFalse(reader.hasNextLine())
        // Once both sources are exhausted, nextLine throws NoSuchElementException.
        assertThrows(NoSuchElementException::class.java) { reader.nextLine() }
    }

    /**
     * apply returns the player's current track groups, but only on the player's looper thread.
     * Robolectric runs the test body on the main looper's thread, which is why the first call
     * succeeds.
     */
    @Test
    fun applyMapsTheCurrentTrackGroupsOnThePlayersThread() {
        val group = TrackGroup(Format.Builder().setSampleMimeType("audio/mp4a-latm").build())
        val tracks = Tracks(listOf(Tracks.Group(group, false, intArrayOf(C.FORMAT_HANDLED), booleanArrayOf(true))))
        val player = PlayerImpl(Looper.getMainLooper(), tracks)
        assertEquals(listOf(group), PigeonChannelHandler(0).apply(player))
        val elsewhere = Executors.newSingleThreadExecutor().submit<Any?> { PigeonChannelHandler(0).apply(player) }
        // Future.get wraps the IllegalStateException thrown on the other thread in an
        // ExecutionException.
        val error = assertThrows(java.util.concurrent.ExecutionException::class.java) { elsewhere.get() }
        assertTrue(error.cause is IllegalStateException)
    }

}
