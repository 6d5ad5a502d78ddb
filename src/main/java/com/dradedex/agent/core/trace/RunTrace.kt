/*
 * Records one agent run as a tree of spans: a root span, plus child spans for each model request
 * and each tool execution, all persisted through TraceArchive. modelCall wraps a model call in a
 * TraceCall context. begin captures and stores the request blocks, and end adds usage and the
 * reply, then seals the span. Tool spans open on toolStarted and close on a ToolResult event. Open
 * spans are checkpointed and later sealed with an end time, while the shared span count and byte
 * total enforce a 1024-span cap and byteLimit. Any capture or storage failure calls finish, which
 * stops recording, seals what is still pending and writes the root's final status once.
 */
package com.dradedex.agent.core.trace

import com.dradedex.agent.core.model.ChatModel
import com.dradedex.agent.core.model.InferenceProtocol
import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.ModelReply
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.record.RunSink
import com.dradedex.agent.core.tool.Verb
import io.opentelemetry.proto.trace.v1.Span
import java.io.IOException
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okio.ByteString

class RunTrace(internal val archive: TraceArchive, private val byteLimit: Int) : RunSink {
    private val wallStart = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis())
    private val tickStart = System.nanoTime()
    /**
     * The root starts as "partial" and keeps that status unless finish finds a clean, untruncated
     * run, so an interrupted trace never looks complete.
     */
    private val root = LocalSpan(LocalSpan.randomId(16), "invoke_agent Hana", null, null, null, nowNanos())
        .setAttribute("gen_ai.operation.name", "invoke_agent")
        .setAttribute("hana.status", "partial").setAttribute("hana.trace.format_version", 2L)
    /**
     * pending holds spans opened but not yet sealed. toolSpans holds tool spans from toolStarted,
     * keyed by step and call id, until their result arrives. previous keeps the last block
     * fingerprints per model instance, compared by identity. attempts counts chat spans per step.
     */
    private val pending=mutableSetOf<LocalSpan>(); private val toolSpans = mutableMapOf<Pair<Int, String>, LocalSpan>(); private val previous = IdentityHashMap<ChatModel, List<Pair<String, String>>>(); private val attempts = mutableMapOf<Int, Long>()
    /**
     * count is the number of child spans created and is capped at 1024 in child. bytes is the body
     * data charged against byteLimit.
     */
    private var count = 0; private var bytes = 0; private var outcome: String? = null
    /**
     * recording is volatile because modelCall reads it without the lock while finish may clear it
     * from another thread.
     */
    private var truncated = false; private var writeFailure: Exception? = null; private var failedWriteStep: Long? = null; private var toolsOpened = false; @Volatile private var recording = true

    /**
     * The root is stored at once, so the archive holds it even if no child span ever starts.
     */
    init { checkpoint(root) }
    /**
     * Wall-clock start plus monotonic elapsed time gives epoch nanoseconds that do not jump if the
     * system clock changes mid-run.
     */
    private fun nowNanos() = wallStart + (System.nanoTime() - tickStart)
    private fun checkpoint(span: LocalSpan) { archive.store(span.snapshot()) }
    /**
     * A storage failure here is not thrown. Only the first one is kept, with its span's step, for
     * record or finish to report.
     */
    private fun seal(span:LocalSpan,end:Long=nowNanos()) { try { archive.store(span.snapshot(end)) } catch(e:Exception){ if(writeFailure==null){ writeFailure=e; failedWriteStep=span.step } } }

    /**
     * When recording has stopped, the block runs untraced. Otherwise the status stays "error"
     * unless the block returns normally; a cancellation is reported as "cancelled" and rethrown.
     */
    internal suspend fun modelCall(step:Int,model:ChatModel,verb:(String)->Verb,change:String,messages:List<Message>,block:suspend()->ModelReply):ModelReply {
        if (!recording) return block()
        val call = TraceCall(this, step, model, verb, change, messages); var status = "error"; var reply: ModelReply? = null
        try { reply = withContext(call) { block() }; status = "ok"; return reply }
        catch (e: CancellationException) { status = "cancelled"; throw e } finally { call.finish(status, reply) }
    }

    internal fun begin(call: TraceCall, body: JsonObject, messages: List<Message>, start: Long = System.currentTimeMillis(), provider: String, protocol: InferenceProtocol): LocalSpan?{ if (!recording) return null
        // Capture runs outside the lock. A failure, including a stack overflow on deeply nested
        // input, stops the whole trace and returns null, so the model call proceeds without a
        // span.
        val req = try { TracePayload.blocks(body, messages, call.verb, protocol) } catch (e: Exception) { finish("capture_error", call.step.toLong(), "request"); return null } catch (e: StackOverflowError) { finish("capture_error", call.step.toLong(), "request"); return null }
        return beginPrepared(call, req, start, provider) }
    @Synchronized private fun beginPrepared(call: TraceCall, req: List<RequestBlock>, start: Long, provider: String): LocalSpan?{ val step=call.step.toLong()
        return record(step){val span=child("chat ${TracePayload.label(call.model.name)}",call.step,Span.SpanKind.SPAN_KIND_CLIENT,start)
            // For example, a retry at step 3 gets hana.attempt 2.
            val attempt=(attempts[call.step]?:0L)+1;attempts[call.step]=attempt
            span.setAttribute("gen_ai.operation.name","chat").setAttribute("gen_ai.request.model",TracePayload.label(call.model.name)).setAttribute("hana.attempt",attempt).setAttribute("hana.request.captured",true)
            span.setAttribute("gen_ai.provider.name",provider)
            // The tools_opened flag set by a State event is reported on the next chat span only
            // and then reset.
            val changes=listOfNotNull(if(toolsOpened)"tools_opened" else null,call.takeChange()).joinToString(","); if(changes.isNotEmpty())span.setAttribute("hana.context.change",changes); toolsOpened=false
            // Compare block fingerprints with the previous request to the same model.
            val fp=req.map{it.path to it.digest};val old=previous.put(call.model,fp);val prefix=old?.let{p->val n=minOf(p.size,fp.size);(0 until n).firstOrNull{p[it]!=fp[it]}?:n}?:0
            // If old is [sys,a,b] and new is [sys,a,b,c], prefix is 3 and equals old.size, giving
            // "append c". If new is [sys,a], prefix 2 equals fp.size, giving "removed b". When the
            // paths differ, the new path counts as inserted only if the old path still appears
            // later.
            span.setAttribute("hana.context.first_changed_block",when{old==null->"first"; prefix==fp.size&&prefix==old.size->"same"; prefix==old.size->"append ${fp[prefix].first}"; prefix==fp.size->"removed ${old[prefix].first}"; old[prefix].first!=fp[prefix].first->if(fp.any{it.first==old[prefix].first})fp[prefix].first else"removed ${old[prefix].first}";else->fp[prefix].first})
            // Blocks already in the archive cost nothing; each body part reserves 192 bytes.
            val parts=ArrayList<BodyPart>(); for(block in req){val b=block.text.toByteArray(); val d=ByteString.of(*b).sha256().hex()
                // With bytes 900, limit 1000, a new 50-byte block and one earlier part:
                // 900+50+2*192 = 1334 > 1000, so it truncates. A digestless marker part is written
                // and the trace finishes with run_body_limit. The span stays pending, so finish
                // seals it.
                if(bytes+(if(archive.hasBlock(d))0 else b.size)+(parts.size+1)*192>byteLimit){span.setAttribute("hana.status","truncated"); parts.add(BodyPart(block.path,null,true,"run_body_limit")); bytes+=archive.writeBody(span.id,parts); checkpoint(span); finish("run_body_limit",call.step.toLong(),block.path); return null}
                if(block.truncation!=null)truncated=true; bytes+=archive.putBlock(d,b,block.path); parts.add(BodyPart(block.path,d,block.truncation!=null,block.truncation))}
            // The span is checkpointed still "partial"; end later seals it with its status.
            bytes+=archive.writeBody(span.id,parts); checkpoint(span); span }
    }
    /**
     * Ignored once the span has been sealed or the trace has finished.
     */
    @Synchronized internal fun httpStatus(span:LocalSpan,code:Int){ if(span in pending)span.setAttribute("http.response.status_code",code) }
    @Synchronized internal fun end(span: LocalSpan?, status: String, input: Int?, cached: Int?, output: Int?, replyText:(()->CapturedReply)?=null){
        if(span==null||!recording||span !in pending)return; val step=span.step
        record(step){ input?.let{span.setAttribute("gen_ai.usage.input_tokens",it)}; cached?.let{span.setAttribute("gen_ai.usage.cache_read.input_tokens",it)}; output?.let{span.setAttribute("gen_ai.usage.output_tokens",it)}
            // The reply check uses no per-part reserve. With bytes 990, limit 1000 and a 20-byte
            // reply, 1010 > 1000, so "[truncated]" is stored and the reason becomes
            // run_body_limit.
            replyText?.let{val sourceReply=it(); val content=sourceReply.text.toByteArray(); val sourceReason=sourceReply.truncation; val fits=bytes+content.size<=byteLimit; val effectiveReason=if(fits)sourceReason else "run_body_limit"; if(effectiveReason!=null){truncated=true; span.setAttribute("hana.trace.reply_truncation",effectiveReason)}; val stored=if(!fits)"[truncated]".toByteArray() else content; archive.writeReply(span.id,stored); bytes+=stored.size}
            span.setAttribute("hana.status",status)
            // Removing the span before sealing keeps finish from sealing it a second time.
            if(status=="error")span.error(); pending.remove(span); seal(span) } }
    @Synchronized internal fun toolStarted(step:Int,name:String,callId:String,start:Long){ val s=step.toLong(); record(s){tool(step,name,callId,start).also{toolSpans[step to callId]=it;checkpoint(it)}} }
    private fun tool(step:Int,name:String,callId:String?,start:Long)=child("execute_tool ${TracePayload.label(name)}",step,Span.SpanKind.SPAN_KIND_INTERNAL,start).setAttribute("gen_ai.operation.name","execute_tool").setAttribute("gen_ai.tool.name",TracePayload.label(name)).also{callId?.let{id->it.setAttribute("gen_ai.tool.call.id",TracePayload.label(id))}}
    /**
     * Only results whose source is "model" get spans. With no open span to match, one is built
     * starting at atMs - durationMs. A result fails if its ok field is false, or if it is not
     * valid JSON but starts with {"ok": false. The span is sealed at atMs.
     */
    @Synchronized override fun event(e:RunEvent){ val s=(e as? RunEvent.ToolResult)?.step?.toLong(); record<Unit>(s){if(e is RunEvent.ToolResult){ if(e.source=="model"){ val span=(e.callId?.let{toolSpans.remove(e.step to it)}?:tool(e.step,e.tool,e.callId,e.atMs-e.durationMs)).setAttribute("hana.tool.duration_ms",e.durationMs); val failed=runCatching{Json.parseToJsonElement(e.resultJson).jsonObject["ok"]?.jsonPrimitive?.booleanOrNull==false}.getOrDefault(false)||Regex("""^\{\s*"ok"\s*:\s*false\b""").containsMatchIn(e.resultJson); span.setAttribute("hana.status",if(failed)"error"else"ok"); if(failed)span.error(); seal(span,TimeUnit.MILLISECONDS.toNanos(e.atMs)); pending.remove(span)}} else if(e is RunEvent.State){ if(e.name=="tools_opened")toolsOpened=true}else if(e is RunEvent.TaskEnded)outcome=e.outcome } }
    /**
     * Going past 1024 throws SpanLimitReached, which record turns into a span_limit stop. The
     * start time is converted from ms to ns.
     */
    private fun child(name:String,step:Int,kind:Span.SpanKind,start:Long):LocalSpan{ if(count>=1024)throw SpanLimitReached(); count++; val s=step.toLong(); return LocalSpan(root.traceId,name,root,kind,s,TimeUnit.MILLISECONDS.toNanos(start)).setAttribute("hana.step.index",s).setAttribute("hana.sequence",count).setAttribute("hana.status","partial").also{pending.add(it)} }
    /**
     * clean reflects only the spans still open at this moment. They are sealed with the current
     * time.
     */
    @Synchronized internal fun finish(reason:String?=null,step:Long?=null,block:String?=null){ if(!recording)return; recording=false; val clean=pending.isEmpty(); pending.forEach(::seal); pending.clear(); toolSpans.clear(); previous.clear(); val failure=writeFailure
        // Precedence: explicit reason, stored write failure, cancelled outcome, unfinished spans,
        // then missing outcome. outcome is non-null whenever stopReason is null, since a null
        // outcome yields missing_run_outcome.
        val stopReason=reason?:when{failure!=null->failureReason(failure); outcome=="cancelled"->"run_cancelled"; !clean->"unfinished_spans"; outcome==null->"missing_run_outcome"; else->null}; val displayOutcome=if(stopReason==null&&!truncated)checkNotNull(outcome) else "partial"; stopReason?.let{root.setAttribute("hana.trace.stop_reason",it)}
        (step?:failedWriteStep)?.let{root.setAttribute("hana.trace.stopped_step",it)}; (block?:(failure as? TraceDiskFull)?.block)?.let{root.setAttribute("hana.trace.stopped_block",it)}
        // The root is marked as an error only for "failed" or "error" outcomes, not for "partial".
        outcome?.let{root.setAttribute("hana.run.outcome",it)}; root.setAttribute("hana.status",displayOutcome); if(displayOutcome=="failed"||displayOutcome=="error")root.error(); seal(root) }
    private fun failureReason(e:Exception)=when(e){is SpanLimitReached->"span_limit"; is TraceDiskFull->"storage_limit"; is IOException->"write_error"; else->"capture_error"}
    /**
     * Thrown only by child to signal the span cap.
     */
    private class SpanLimitReached:Exception()
    // Runs block while recording; a failure stops the trace with its reason.
    private inline fun <T> record(step:Long?,block:()->T):T?{ if(!recording)return null; if(writeFailure!=null){finish();return null}; return try{block()}catch(e:Exception){finish(failureReason(e),step,(e as? TraceDiskFull)?.block);null}catch(e:StackOverflowError){finish("capture_error",step);null} }
}
