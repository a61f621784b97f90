/*
 * Runs proposals end to end through TraceRunner, which executes the program with the call's
 * arguments and checks the frames it records. The binary search proposal is the working case.
 * One-line programs probe each way a run can fail or be refused.
 */
package app.trace

import com.altatix.datatrace.CellPiece
import com.altatix.datatrace.LinePiece
import com.altatix.datatrace.TraceLimits
import com.altatix.datatrace.TraceResult
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TraceRunnerTest {
    private val search = """{"title": "Binary search", "code": "mid = (lo + hi) / 2\ncompare",
      "inputs": [{"name": "target", "kind": "number", "default": 8},
                 {"name": "nums", "kind": "list", "default": [2, 5, 8, 11, 14]},
                 {"name": "side", "kind": "choice", "default": "left", "options": ["left", 3]}],
      "program": "function trace(input, show) {\n  const nums = input.nums;\n  let lo = 0, hi = nums.length - 1;\n  const marks = {};\n  show.array('nums', nums, {pointers: {}, marks: marks});\n  while (lo <= hi) {\n    const mid = Math.floor((lo + hi) / 2);\n    show.array('nums', nums, {pointers: {lo: lo, mid: mid, hi: hi}, marks: marks});\n    show.vars({lo: lo, hi: hi, mid: mid});\n    show.step('Look at ' + nums[mid], {line: 1});\n    if (nums[mid] === input.target) { marks[mid] = 'found'; show.step('Found it', {line: 2}); return; }\n    if (nums[mid] < input.target) lo = mid + 1; else hi = mid - 1;\n  }\n  show.remove('vars');\n  show.step('Not there');\n}"}"""

    private fun run(proposal: String, arguments: String? = null, runner: TraceRunner = TraceRunner()): TraceResult =
        runBlocking {
            runner.run(TraceParser.mapper.readTree(proposal), arguments?.let(TraceParser.mapper::readTree))
        }

    private fun problems(proposal: String, arguments: String? = null, runner: TraceRunner = TraceRunner()): List<String> =
        (run(proposal, arguments, runner) as TraceResult.Refused).problems.map { "${it.at}: ${it.message}" }

    /** A program with one line, [body], and no inputs. */
    private fun program(body: String) = """{"title": "t", "program": "function trace(input, show) { $body }"}"""

    @Test
    fun `runs a program with the call's arguments`() {
        // Target 14 over [2, 5, 8, 11, 14]: mid 2 reads 8, so lo becomes 3. Mid 3 reads 11, so lo
        // becomes 4. Mid 4 reads 14, which gives four steps.
        val found = (run(search, """{"target": 14}""") as TraceResult.Compiled).trace
        assertEquals(listOf("Look at 8", "Look at 11", "Look at 14", "Found it"), found.frames.map { it.text })
        assertEquals(listOf(1, 1, 1, 2), found.frames.map { it.line })
        // The marks object changed after the last show.array call, and the frame reads it as it was then.
        val cells = found.frames.map { frame -> (frame.pieces[0] as LinePiece).items.map { it as CellPiece } }
        // The "Look at 14" step has no mark on cell 4, while "Found it" has found, so the marks
        // are read when each step is recorded.
        assertEquals(listOf(emptyList(), listOf("found")), cells.takeLast(2).map { it[4].marks })
        // The second show.array under the same id replaces the first before the step, so frame 1
        // carries lo 0, mid 2 and hi 4.
        assertEquals(listOf(listOf("lo"), listOf("mid"), listOf("hi")), listOf(0, 2, 4).map { cells[0][it].pointers })
        // Only target was passed, so nums and side come from their defaults, in input order.
        assertEquals("""{"target":14,"nums":[2,5,8,11,14],"side":"left"}""", found.arguments.toString())
        assertEquals(listOf("target", "nums", "side"), found.inputs.map { it.name })

        // Target 3 over [1, 2]: mids 0 and 1 both read less than 3, so lo passes hi. Then vars is
        // removed, leaving only nums in the last frame.
        val missing = (run(search, """{"target": 3, "nums": [1, 2]}""") as TraceResult.Compiled).trace
        assertEquals(listOf("Look at 1", "Look at 2", "Not there"), missing.frames.map { it.text })
        assertEquals(listOf("nums"), missing.frames.last().pieces.map { it.id })
    }

    @Test
    fun `refuses wrong inputs and arguments`() {
        // An input is placed by its name, or by its 1-based position when it has none. The number
        // 3 does not match the option "3", so choices compare JSON types too.
        assertEquals(
            listOf(
                "input 2: Give it a name the program reads, such as target.",
                "input n: Two inputs are called n.",
                "input m: Its kind is one of number, text, list, choice.",
                "input c: A choice gives its options: a list of values.",
                "input d: d is one of \"3\", 4.",
            ),
            problems(
                """{"title": "t", "program": "function trace() {}", "inputs": [{"name": "n", "kind": "number", "default": 1},
                  {"kind": "text"}, {"name": "n", "kind": "text", "default": "a"}, {"name": "m", "kind": "date", "default": 1},
                  {"name": "c", "kind": "choice", "default": 1}, {"name": "d", "kind": "choice", "default": 3, "options": ["3", 4]}]}""",
            ),
        )
        // All four bad arguments are reported together, and a nested list is not a list of values.
        assertEquals(
            listOf(
                "input size: This trace has no input called size.",
                "input target: target is a number.",
                "input nums: nums is a list of values.",
                "input side: side is one of \"left\", 3.",
            ),
            problems(search, """{"size": 1, "target": "8", "nums": [[1]], "side": "3"}"""),
        )
    }

    @Test
    fun `refuses a program that fails`() {
        assertEquals(listOf("program, line 2: It threw Error: no"), problems(program("""\n throw new Error('no');""")))
        // Only the place is compared, since the parser's own message follows it.
        assertEquals("program, line 1", problems(program("show.step(")).single().substringBefore(": It does not parse"))
        assertEquals(
            listOf("program, line 1: It ran more than 2000000 statements without finishing: a loop that never ends, or an input too large."),
            problems(program("while (true) {}")),
        )
        assertEquals(
            listOf("program, line 1: It threw Error: It called show.step more than 2 times: show fewer moves, or a smaller example."),
            problems(program("for (;;) show.step('go');"), runner = TraceRunner(TraceScripts(TraceLimits(frames = 2)))),
        )
        assertEquals(listOf("program: It called show.step no times: call it once for each move."), problems(program("")))
        // No program line is on the failure's stack here, so none is given.
        assertEquals(listOf("program: It threw Error: It has no function trace(input, show)."), problems("""{"title": "t", "program": "1"}"""))
        // Recorded frames are checked as a parsed trace would be, and their problems are placed
        // under program's frame.
        assertEquals(
            "program's frame 1: line 9 is given, but the trace has no code.",
            problems(program("show.cell('c', 1); show.step('go', {line: 9});")).single(),
        )
    }
}
