/*
 * Serves three roles chosen by constructor. A section payload reader writes each transport stream
 * section as one key-frame metadata sample. A transaction handler runs a database transaction step
 * on the main thread and stores and reports the outcome. A line reader yields lines from a queue,
 * then non-blank trimmed lines from a BufferedReader. Each role reads only its own lateinit
 * fields, so calling one role's methods on an instance built for another throws an
 * uninitialized-property exception. plugin, request and callback are set by no constructor and
 * must be assigned before the transaction methods run.
 */
package app.database.bridge

import android.os.Handler
import android.os.Looper

import database.DataSnapshot
import database.DatabaseError
import database.MutableData
import database.TransactionHandler
import database.TransactionResult

import dbcore.ValidationPath

import dberrors.ErrorConversions

import dbjson.NodeUtilities

import dbmapper.CustomClassMapper

import dbnode.EmptyNode

import dbutil.Validation

import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.TrackOutput

import java.io.BufferedReader
import java.io.IOException
import java.util.ArrayDeque
import java.util.NoSuchElementException
import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

import lambdas.MainThreadTask
import lambdas.ReplyCallback

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes

import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.TimestampAdjuster

import androidx.media3.extractor.ts.TsPayloadReader.TrackIdGenerator

import androidx.media3.extractor.ts.SectionPayloadReader

class TsSampleProducer : SectionPayloadReader, TransactionHandler {

    lateinit var format: Format
    lateinit var trackOutput: TrackOutput
    lateinit var timestampAdjuster: TimestampAdjuster
    var pendingLine: String? = null
    lateinit var pendingLines: ArrayDeque<String>
    lateinit var reader: BufferedReader
    lateinit var plugin: FirebaseDatabasePlugin
    lateinit var request: TransactionRequest
    lateinit var callback: ReplyCallback

    /**
     * The format pairs an MPEG transport stream container type with the given sample MIME type,
     * both normalized.
     */
    constructor(mimeType: String) {
        val builder = Format.Builder()
        builder.setContainerMimeType(MimeTypes.normalizeMimeType("video/mp2t"))
        builder.setSampleMimeType(MimeTypes.normalizeMimeType(mimeType))
        format = builder.build()
    }

    constructor(pendingLines: ArrayDeque<String>, reader: BufferedReader) {
        this.pendingLines = pendingLines
        this.reader = reader
    }

    constructor()

    /**
     * Must run before consume, which needs the adjuster, track output and format registered here;
     * generateNewId must come before trackId is read.
     */
    override fun init(
        timestampAdjuster: TimestampAdjuster,
        extractorOutput: ExtractorOutput,
        idGenerator: TrackIdGenerator,
    ) {
        this.timestampAdjuster = timestampAdjuster
        idGenerator.generateNewId()
        trackOutput = extractorOutput.track(idGenerator.trackId, C.TRACK_TYPE_METADATA)
        trackOutput.format(format)
    }

    override fun consume(data: ParsableByteArray) {
        // The sample time is the adjuster's last adjusted timestamp, or its first sample timestamp
        // if nothing has been adjusted yet; both reads lock the adjuster object so they do not
        // interleave with its other users.
        val sampleTimeUs = synchronized(timestampAdjuster) {
            val lastAdjusted = timestampAdjuster.lastAdjustedTimestampUs
            if (lastAdjusted != C.TIME_UNSET) {
                lastAdjusted
            } else {
                timestampAdjuster.getFirstSampleTimestampUs()
            }
        }
        val offsetUs = synchronized(timestampAdjuster) {
            timestampAdjuster.timestampOffsetUs
        }
        // If either time is still unset, the section is dropped instead of written with an unknown
        // time.
        if (sampleTimeUs != C.TIME_UNSET && offsetUs != C.TIME_UNSET) {
            // The format is sent again only when the offset differs from the stored one. The
            // stored format is replaced, so the next section compares against the new offset; with
            // 5000 stored and 5000 read, nothing is resent.
            if (offsetUs != format.subsampleOffsetUs) {
                val builder = format.buildUpon()
                builder.setSubsampleOffsetUs(offsetUs)
                val updated = builder.build()
                format = updated
                trackOutput.format(updated)
            }
            // All remaining bytes form one sample, and offset 0 places its end at the end of the
            // data just written.
            val sampleSize = data.bytesLeft()
            trackOutput.sampleData(data, sampleSize)
            trackOutput.sampleMetadata(sampleTimeUs, C.BUFFER_FLAG_KEY_FRAME, sampleSize, 0, null)
        }
    }

    /**
     * Must not run on the main thread: it posts MainThreadTask there and blocks on the latch until
     * that task counts it down.
     */
    @Throws(InterruptedException::class)
    override fun awaitResult(mutableData: MutableData): TransactionResult {
        val countDownLatch = CountDownLatch(1)
        val resultRef = Ref.ObjectRef<Any?>()
        val handler = Handler(Looper.getMainLooper())
        val mainThreadTask =
            MainThreadTask(
                this.plugin,
                this.request,
                mutableData,
                countDownLatch,
                resultRef,
                3,
            )
        handler.post(mainThreadTask)
        countDownLatch.await()
        // A null, aborted or failed handler result ends this step with TransactionResult(false,
        // null).
        val handlerResult = resultRef.element as TransactionHandlerResult?
        if (handlerResult == null) {
            return TransactionResult(false, null)
        }
        if (!handlerResult.aborted && !handlerResult.failed) {
            // The value is checked against the data's path, converted to plain Java types and
            // checked as writable. It is then turned into a node, written under that path in the
            // holder's root, and the node now at the path is returned as the successful result.
            val path = mutableData.prefixPath
            val validationPath = ValidationPath(path)
            val value = handlerResult.value
            validationPath.validate(value)
            val plainValue = CustomClassMapper.convertToPlainJavaTypes(value)
            Validation.validateWritableObject(plainValue)
            val node = NodeUtilities.nodeFromJson(plainValue, EmptyNode.EMPTY)
            val holder = mutableData.holder
            holder.rootNode = holder.rootNode.updateChild(path, node)
            return TransactionResult(true, holder.rootNode.getChild(path))
        }
        return TransactionResult(false, null)
    }

    override fun sendTransactionResult(
        error: DatabaseError?,
        committed: Boolean,
        snapshot: DataSnapshot?,
    ) {
        // The snapshot is flattened into value, key and exists entries, each null when there is no
        // snapshot. The map is stored under the transaction key before the callback runs, so it is
        // in place when the caller is told.
        val value = snapshot?.indexedNode?.node?.getValue()
        val key = snapshot?.reference?.getKey()
        val exists = snapshot?.let { !it.indexedNode.node.isEmpty() }
        val snapshotMap = mapOf("value" to value, "key" to key, "exists" to exists)
        val result = mapOf("committed" to committed, "snapshot" to snapshotMap)
        this.plugin.transactionResults.put(this.request.transactionKey, result)

        // On error the committed flag and snapshot are still stored above, and the converted
        // error's message and details go back as a FlutterError.
        if (error != null) {
            val exception = ErrorConversions.fromDatabaseError(error)
            val flutterError = FlutterError("firebase_database",
                exception.message,
                exception.details)
            callback.invoke(Result.failure(flutterError))
            return
        }
        callback.invoke(Result.success(Unit))
    }

    @Throws(IOException::class)
    fun hasNextLine(): Boolean {
        // A queued line is taken first and returned untrimmed, even if blank; only lines from the
        // reader are trimmed and skipped when empty.
        if (pendingLine == null) {
            if (!pendingLines.isEmpty()) {
                pendingLine = pendingLines.poll()!!
                return true
            }
            // At end of input pendingLine is left null, so a later call tries the reader again.
            do {
                val read = reader.readLine()
                pendingLine = read
                if (read == null) {
                    return false
                }
                val line = read.trim()
                pendingLine = line
            } while (line.isEmpty())
        }
        return true
    }

    @Throws(IOException::class)
    fun nextLine(): String {
        // Throws NoSuchElementException when no line remains; clearing pendingLine makes the next
        // call move past this line.
        if (!hasNextLine()) {
            throw NoSuchElementException()
        }
        val line = pendingLine as String
        pendingLine = null
        return line
    }

}
