package app.trace

import com.altatix.datatrace.TraceResult
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Does a caller's part: settles the proposal file named first, with the call's arguments as JSON
 * text second, and prints what comes back as JSON. A refusal exits 1. With no argument it prints
 * the prompt a caller gives a model.
 */
fun main(args: Array<String>) {
    if (args.isEmpty()) return println(TracePrompt.prompt)
    val proposal = TraceParser.mapper.readTree(File(args[0]).readText())
    val arguments = args.getOrNull(1)?.let { TraceParser.mapper.readTree(it) }
    val result = runBlocking { TraceRunner().run(proposal, arguments) }
    println(TraceParser.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result))
    if (result is TraceResult.Refused) exitProcess(1)
}
