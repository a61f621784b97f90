/*
 * Decides whether a proposal carries a JavaScript program, and compiles it unchanged when it does
 * not. With a program, the program text, inputs and arguments are checked into one shared problem
 * list, and any problem refuses the call before the script runs. The script's frames then replace
 * the program and inputs, and the result compiles like a frames proposal, with inputs, program and
 * settled arguments attached to the compiled trace.
 */
package app.trace

import com.altatix.datatrace.Trace
import com.altatix.datatrace.TraceLimits
import com.altatix.datatrace.TraceProblem
import com.altatix.datatrace.TraceRan
import com.altatix.datatrace.TraceResult
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

/** Reads a trace proposal and, when it is a program, runs it with the call's arguments */
internal class TraceRunner(
    private val scripts: TraceScripts = TraceScripts(),
    private val traceParser: TraceParser = TraceParser(),
    private val limits: TraceLimits = TraceLimits(),
) {
    /** Settles a proposal: a program runs and its frames compile, anything else compiles as it is */
    suspend fun run(input: JsonNode, arguments: JsonNode? = null): TraceResult {
        val program = input.get("program")
        // An absent field and a JSON null program both count as no program.
        val hasProgram = input.isObject && program != null && !program.isNull
        if (!hasProgram) return traceParser.compile(input)

        val problems = mutableListOf<TraceProblem>()
        if (!program.isString || program.asString().isBlank()) {
            problems += TraceProblem(
                "program",
                "program is the JavaScript as text: function trace(input, show) { … }.",
            )
        }
        // An absent frames field gives null here, which is not false, so only a present, non-null
        // frames is refused.
        if (input.get("frames")?.isNull == false) {
            problems += TraceProblem("", "Give a program or frames, not both.")
        }
        val parser = InputParser(limits, problems)
        val inputs = parser.parseInputs(input.get("inputs"))
        val values = parser.buildArguments(inputs, arguments)
        // The parser appends to this same list, so this check has to follow both parser calls.
        if (problems.isNotEmpty()) return TraceResult.Refused(problems)

        // Reaching here means no problem was recorded, so program is nonblank text.
        return when (val ran = scripts.run(program.asString(), values)) {
            is TraceRan.Failed -> {
                val at = ran.line?.let { "program, line $it" } ?: "program"
                TraceResult.Refused(listOf(TraceProblem(at, ran.message)))
            }
            is TraceRan.Frames -> {
                val frames = ran.frames
                if (frames.size() == 0) {
                    return TraceResult.Refused(
                        listOf(TraceProblem("program", "It called show.step no times: call it once for each move.")),
                    )
                }
                // The copy keeps the caller's input unchanged.
                val report = (input.deepCopy() as ObjectNode).apply {
                    remove("program")
                    remove("inputs")
                    set("frames", frames)
                }
                when (val result = traceParser.compile(report)) {
                    is TraceResult.Refused -> TraceResult.Refused(
                        result.problems.map {
                            // A problem at "" becomes "program", and one at "frames" becomes
                            // "program's frames".
                            it.copy(at = if (it.at.isEmpty()) "program" else "program's ${it.at}")
                        },
                    )
                    is TraceResult.Compiled -> result.copy(
                        trace = result.trace.copy(inputs = inputs, program = program.asString(), arguments = values),
                    )
                }
            }
        }
    }
}
