package app.trace

import com.altatix.datatrace.TraceLimits
import com.altatix.datatrace.TraceRan
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Engine
import org.graalvm.polyglot.PolyglotException
import org.graalvm.polyglot.ResourceLimits
import org.graalvm.polyglot.SandboxPolicy
import org.graalvm.polyglot.Source
import tools.jackson.databind.JsonNode

class TraceScripts(
    private val limits: TraceLimits = TraceLimits(),
    private val statementLimit: Long = 2_000_000L,
    private val timeoutMillis: Long = 5_000L,
) {
    /**
     * Each call builds its own context, and the watchdog closes it on every path, so no context
     * outlives its run.
     */
    suspend fun run(program: String, input: JsonNode): TraceRan = coroutineScope {
        val context = createContext()
        val expired = AtomicBoolean(false)
        // This finally runs both when the timeout passes and when the watchdog is cancelled after
        // the run. Expired is set only in the first case, which tells the two apart when the
        // message is chosen. It starts undispatched, so it is inside the try before the run begins,
        // even when the run ends before a thread is free for it.
        val watchdog = launch(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) {
            try {
                delay(timeoutMillis)
                expired.set(true)
            } finally {
                // Closing the context stops a run still in progress, and frees it once the run is done.
                context.close(true)
            }
        }
        try {
            // The eval blocks its thread, so it runs on IO, and cancelling the caller interrupts
            // that thread.
            runInterruptible(Dispatchers.IO) {
                execute(context, program, input, expired)
            }
        } finally {
            // Cancelling runs the watchdog's finally, which closes the context once the run is
            // done.
            watchdog.cancel()
        }
    }

    private fun execute(context: Context, program: String, input: JsonNode, expired: AtomicBoolean): TraceRan {
        return try {
            context.eval(RunnerResources.runnerSource)
            // The input crosses as a JSON string, not as a host object.
            context.getBindings("js").putMember("__input", TraceParser.mapper.writeValueAsString(input))
            context.getBindings("js").putMember("__maxFrames", limits.frames)
            // The name program.js lets a failure be traced to a line of the program rather than
            // one of runner.js.
            context.eval(Source.newBuilder("js", program, "program.js").buildLiteral())
            val raw = context.eval("js", "__run()").asString()
            TraceRan.Frames(TraceParser.mapper.readTree(raw))
        } catch (e: PolyglotException) {
            // The first stack frame inside the program wins, then the error's own location. A
            // failure raised only in runner.js gets no line.
            val line = e.polyglotStackTrace
                .firstOrNull { it.sourceLocation?.source?.name == "program.js" }
                ?.sourceLocation?.startLine
                ?: e.sourceLocation?.takeIf { it.source.name == "program.js" }?.startLine
            TraceRan.Failed(
                when {
                    e.isResourceExhausted -> "It ran more than $statementLimit statements without finishing: a " +
                        "loop that never ends, or an input too large."
                    // Only a close by the watchdog after the timeout has set expired, so any other
                    // cancellation reads as a plain stop. With 5000 ms the text says 5.0 seconds.
                    e.isCancelled && expired.get() -> "It ran longer than ${timeoutMillis / 1000.0} seconds " +
                        "without finishing."
                    e.isCancelled -> "It was stopped."
                    e.isSyntaxError -> "It does not parse: ${e.message}"
                    else -> "It threw ${e.message}"
                },
                line,
            )
        } catch (e: IllegalStateException) {
            // The context was closed while the program ran.
            TraceRan.Failed(
                if (expired.get()) "It ran longer than ${timeoutMillis / 1000.0} seconds without finishing."
                else "It was stopped.",
            )
        }
    }

    private fun createContext(): Context =
        Context.newBuilder("js")
            .engine(RunnerResources.engine)
            .sandbox(SandboxPolicy.CONSTRAINED)
            .out(OutputStream.nullOutputStream())
            .err(OutputStream.nullOutputStream())
            .resourceLimits(ResourceLimits.newBuilder().statementLimit(statementLimit, null).build())
            .build()

    // One engine is shared by all contexts, and the runner script is read once.
    companion object RunnerResources {
        private val engine: Engine by lazy {
            Engine.newBuilder("js")
                .sandbox(SandboxPolicy.CONSTRAINED)
                .out(OutputStream.nullOutputStream())
                .err(OutputStream.nullOutputStream())
                .option("engine.WarnInterpreterOnly", "false")
                .build()
        }

        private val runnerSource: Source by lazy {
            val text = TraceScripts::class.java.getResource("/datatrace/runner.js")
                ?.readText()
                ?: error("datatrace/runner.js is missing.")
            Source.newBuilder("js", text, "runner.js").buildLiteral()
        }
    }
}
