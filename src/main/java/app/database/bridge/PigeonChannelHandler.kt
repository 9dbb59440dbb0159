/*
 * Picks one of several small roles by the constructor's kind: a channel message handler for
 * database update, priority and on-disconnect requests, an extractors factory that yields one
 * media container extractor, or a mapper over a player's current track groups. Each message branch
 * reads an argument list whose first element is the app and second the request, resolves a
 * reference through FirebaseDatabasePlugin.databaseFor, and answers through a reply wrapper that
 * takes a Result. Writes that go through the repo are scheduled with scheduleNow and answered from
 * a listener on the Task from Utilities.wrapOnComplete. The on-disconnect set branches answer as
 * soon as the call returns.
 */
package app.database.bridge

import android.os.Handler
import android.os.Looper

import channels.MessageHandler

import com.google.common.collect.ImmutableList
import com.google.common.collect.Lists

import com.google.android.gms.tasks.Task

import database.ReferenceTask

import dbcore.CompoundWrite

import dbmapper.CustomClassMapper

import dbnode.EmptyNode

import dbpriority.PriorityUtilities

import dbutil.Utilities
import dbutil.Validation

import dbwrites.RepoTask

import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory

import functions.Mapper

import kotlin.jvm.internal.Ref

import lambdas.MappingFunction
import lambdas.ReplyCallback

import listeners.TaskListener

import androidx.media3.common.util.TimestampAdjuster

import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory

import player.PlayerImpl

import replies.Reply

import runnables.DelayedTask

import androidx.media3.extractor.text.SubtitleParser

import androidx.media3.extractor.ts.Ac3Extractor
import androidx.media3.extractor.ts.Ac4Extractor
import androidx.media3.extractor.ts.AdtsExtractor
import androidx.media3.extractor.ts.PsExtractor
import androidx.media3.extractor.ts.TsExtractor

import androidx.media3.extractor.wav.WavExtractor

/**
 * kind is fixed at construction and onMessage and createExtractors each switch on it, so one
 * instance serves only the branch its value picks; values outside a method's cases fall to that
 * method's else branch.
 */
class PigeonChannelHandler(val kind: Int) : MessageHandler, ExtractorsFactory, Mapper {

    /**
     * The plugin argument is not stored; only kind reaches the primary constructor.
     */
    constructor(plugin: FirebaseDatabasePlugin, kind: Int) : this(kind)

    override fun onMessage(message: Any?, reply: Reply) {
        when (kind) {
            0 -> {
                // This branch has no try block, so a message that is not a list of at least two
                // elements of the expected types throws out of onMessage instead of replying.
                val args = message as List<Any?>
                val app = args[0] as DatabasePigeonFirebaseApp
                val request = args[1] as UpdateRequest
                val callback = ResultReplier(reply, 1)
                val reference = FirebaseDatabasePlugin.databaseFor(app).getReference(request.path)
                // The request value is converted to plain Java types and must come out as a map;
                // hardAssert stops any other shape before it is read as path-to-value updates.
                val plainUpdate = CustomClassMapper.convertToPlainJavaTypes(request.value)
                Utilities.hardAssert(plainUpdate is Map<*, *>)
                val updateMap = plainUpdate as Map<String, Any>
                // parseAndValidateUpdate turns the map's keys into paths under the reference and
                // checks them, and fromPathMerge combines the results into one compound write.
                val merge =
                    CompoundWrite.fromPathMerge(
                        Validation.parseAndValidateUpdate(
                            reference.path,
                            updateMap,
                        ),
                    )

                // wrapOnComplete yields a pair whose first element is the Task that ends with the
                // scheduled write, so the reply is sent from that task's listener and not here.
                val wrapped = Utilities.wrapOnComplete()
                val repo = reference.repo
                val updateTask = RepoTask(reference, merge, wrapped, updateMap, 9)
                repo.scheduleNow(updateTask)
                val task = wrapped.first as Task<Any?>
                // TaskCompleteListener kind 0 replies with Unit on success, or with a FlutterError
                // carrying the task exception's message.
                task.addOnCompleteListener(TaskCompleteListener(callback, 0))
            }
            1 -> {
                val args = message as List<Any?>
                val app = args[0] as DatabasePigeonFirebaseApp
                val request = args[1] as DatabaseReferenceRequest
                val callback = ReplyCallback(
                    reply,
                    17,
                )
                val priority = request.priority
                var priorityTakeValue: Any? = priority
                try {
                    val reference = FirebaseDatabasePlugin.databaseFor(app).getReference(request.path)

                    // A String or Number priority is passed through; any other non-null value is
                    // logged and converted with toString before parsing, and null is passed as is.
                    priority?.let { p ->
                        when (p) {
                            is String -> priorityTakeValue = p
                            is Number -> priorityTakeValue = p
                            else -> {
                                println(
                                    "Warning: Unexpected priority type: ${p::class.java.simpleName}, value: $p",
                                )
                                priorityTakeValue = p.toString()
                            }
                        }
                    }
                    val path = reference.path
                    // If parsing or path validation throws, the catch below reports the exception
                    // through the callback and nothing is scheduled.
                    val priorityNode = PriorityUtilities.parsePriority(path, priorityTakeValue)
                    Validation.validateWritablePath(path)
                    val wrapped = Utilities.wrapOnComplete()
                    val priorityTask = ReferenceTask(reference, priorityNode, wrapped, 1)
                    reference.repo.scheduleNow(priorityTask)

                    val task = wrapped.first as Task<Any?>
                    // completed is shared by the completion listener and the delayed check posted
                    // below, so both see whether the task has already finished.
                    val completed = Ref.BooleanRef()
                    val listener = TaskListener(
                        13,
                        completed,
                        callback,
                    )
                    task.addOnCompleteListener(listener)
                    // The check runs on the main looper 3000 ms after posting, with the same flag,
                    // task and callback.
                    val handler = Handler(Looper.getMainLooper())
                    val delayedCheck = DelayedTask(completed, task, callback, 16)
                    handler.postDelayed(delayedCheck, 3000L)
                } catch (e: Exception) {
                    println("Firebase Database setPriority error: ${e.message}")
                    e.printStackTrace()
                    callback.invoke(Result.failure(e))
                }
            }
            2 -> {
                val args = message as List<Any?>
                val app = args[0] as DatabasePigeonFirebaseApp
                val request = args[1] as DatabaseReferenceRequest
                val callback = ReplyCallback(reply, 18)
                try {
                    // EmptyNode.EMPTY is used as the priority, and success is reported as soon as
                    // setWithPriority returns without throwing.
                    FirebaseDatabasePlugin.databaseFor(app).getReference(request.path).onDisconnect()
                        .setWithPriority(request.value, EmptyNode.EMPTY)
                    callback.invoke(Result.success(Unit))
                } catch (e: Exception) {
                    callback.invoke(Result.failure(e))
                }
            }
            3 -> {
                val args = message as List<Any?>
                val app = args[0] as DatabasePigeonFirebaseApp
                val request = args[1] as DatabaseReferenceRequest
                val callback = ResultReplier(reply, 4)
                try {
                    val onDisconnect =
                        FirebaseDatabasePlugin.databaseFor(app).getReference(request.path).onDisconnect()
                    val value = request.value
                    val priority = request.priority
                    // Strings and numbers are kept as given; parsePriority rejects any other type.
                    onDisconnect.setWithPriority(
                        value,
                        PriorityUtilities.parsePriority(onDisconnect.path, priority),
                    )
                    // Any exception from getReference, parsePriority or the set is reported as a
                    // failure instead.
                    callback.invoke(Result.success(Unit))
                } catch (e: Exception) {
                    callback.invoke(Result.failure(e))
                }
            }
            else -> {
                val args = message as List<Any?>
                val app = args[0] as DatabasePigeonFirebaseApp
                val request = args[1] as UpdateRequest
                val callback = ReplyCallback(
                    reply,
                    28,
                )
                try {
                    val onDisconnect =
                        FirebaseDatabasePlugin.databaseFor(app).getReference(request.path).onDisconnect()
                    val update = request.value
                    // Unlike kind 0, the request value goes to parseAndValidateUpdate as given,
                    // without plain-type conversion.
                    val parsedUpdate = Validation.parseAndValidateUpdate(onDisconnect.path, update)
                    val wrapped = Utilities.wrapOnComplete()
                    val updateTask =
                        RepoTask(
                            onDisconnect,
                            parsedUpdate,
                            wrapped,
                            update,
                            10,
                        )
                    onDisconnect.repo.scheduleNow(updateTask)

                    val task = wrapped.first as Task<Any?>
                    // The reply is sent when the scheduled write completes, so a later failure
                    // is reported.
                    task.addOnCompleteListener(TaskCompleteListener(callback, 0))
                } catch (e: Exception) {
                    callback.invoke(Result.failure(e))
                }
            }
        }
    }

    /**
     * The thread check runs before currentTracks is read; the groups are mapped through
     * MappingFunction and copied, because Lists.transform returns a lazy view that would reapply
     * the function on each access.
     */
    override fun apply(input: Any?): Any? {
        val player = input as PlayerImpl
        player.verifyApplicationThread()
        val tracks = player.currentTracks
        val mapping = MappingFunction(23)
        return ImmutableList.copyOf(Lists.transform(tracks.groups, mapping))
    }

    /**
     * Returns a one-element array: kinds 5 to 9 give AC-3, AC-4, ADTS, program stream or transport
     * stream extractors, and any other kind gives a WAV extractor.
     */
    override fun createExtractors(): Array<Extractor> {
        when (kind) {
            5 -> {
                return arrayOf<Extractor>(Ac3Extractor())
            }
            6 -> {
                return arrayOf<Extractor>(Ac4Extractor())
            }
            7 -> {
                return arrayOf<Extractor>(AdtsExtractor(0))
            }
            8 -> {
                return arrayOf<Extractor>(PsExtractor())
            }
            9 -> {
                // The transport stream extractor reads a single program map table and emits raw
                // subtitle data, since no subtitle parser is supported; timestamps start from a
                // zero-based adjuster, and payload readers use no flags and no closed-caption
                // formats.
                val parserFactory = SubtitleParser.Factory.UNSUPPORTED
                val timestampAdjuster = TimestampAdjuster(0L)
                val payloadReaderFactory = DefaultTsPayloadReaderFactory(0, ImmutableList.of())
                return arrayOf<Extractor>(
                    TsExtractor(TsExtractor.MODE_SINGLE_PMT, TsExtractor.FLAG_EMIT_RAW_SUBTITLE_DATA, parserFactory, timestampAdjuster, payloadReaderFactory, TsExtractor.DEFAULT_TIMESTAMP_SEARCH_BYTES),
                )
            }
            else -> {
                return arrayOf<Extractor>(WavExtractor())
            }
        }
    }

}
