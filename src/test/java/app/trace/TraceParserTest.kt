/*
 * Checks TraceParser.compile on hand-written JSON proposals. One trace uses every piece kind and
 * must compile with no notes. Broken proposals must be refused with an exact, ordered list of
 * problems. A wordy frame must compile with a note. Problems are compared as "at: message"
 * strings, so changing any wording, or the order in which problems are found, fails these tests.
 */
package app.trace

import com.altatix.datatrace.CellPiece
import com.altatix.datatrace.GridPiece
import com.altatix.datatrace.GroupPiece
import com.altatix.datatrace.LinePiece
import com.altatix.datatrace.TraceResult
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TraceParserTest {
    /**
     * Each call uses a fresh parser, so no state carries between proposals. The problems helper
     * casts to Refused, so a proposal that compiles there fails with a ClassCastException.
     */
    private fun compile(json: String): TraceResult = TraceParser().compile(TraceParser.mapper.readTree(json))

    /** Each problem as "at: message". */
    private fun problems(json: String): List<String> =
        (compile(json) as TraceResult.Refused).problems.map { "${it.at}: ${it.message}" }

    @Test
    fun `compiles frames of every kind of piece`() {
        val compiled = compile(
            """{"title": "Swap the ends", "code": "look\nswap\n", "frames": [
              {"text": "Look at both ends", "line": 1, "show": [
                {"kind": "array", "id": "a", "values": [3, 1, 2], "pointers": {"i": 0, "j": 2},
                 "marks": {"0": "active", "1-2": "range"}},
                {"kind": "stack", "id": "s", "values": [4, 5]},
                {"kind": "vars", "id": "v", "values": {"i": 0}, "marks": {"i": "active"}},
                {"kind": "grid", "id": "g", "rows": [[0, 1], [1, 0]], "marks": {"1,0": "found"}},
                {"kind": "group", "id": "seen", "label": "Seen", "items": [{"kind": "cell", "id": "c", "value": 7}]}
              ]},
              {"text": "Swap them", "line": 2}
            ]}"""
        ) as TraceResult.Compiled
        val trace = compiled.trace
        // The code string ends in a newline, yet only two lines come back, so the trailing empty
        // line is dropped.
        assertEquals(listOf("look", "swap"), trace.code)
        assertEquals(listOf(1, 2), trace.frames.map { it.line })
        // The frame without show repeats the one before it.
        assertEquals(trace.frames[0].pieces, trace.frames[1].pieces)

        val (array, stack, vars, grid, group) = trace.frames[0].pieces
        // Array cells are labelled by their index. Pointers {i: 0, j: 2} land on cells 0 and 2.
        // The mark key "1-2" is a range covering cells 1 and 2.
        val cells = (array as LinePiece).items.map { it as CellPiece }
        assertEquals(listOf("3", "1", "2"), cells.map { it.value })
        assertEquals(listOf("0", "1", "2"), cells.map { it.label })
        assertEquals(listOf(listOf("i"), emptyList(), listOf("j")), cells.map { it.pointers })
        assertEquals(listOf(listOf("active"), listOf("range"), listOf("range")), cells.map { it.marks })
        // A stack is drawn top first, with top pointing at it.
        val top = (stack as LinePiece).items.map { it as CellPiece }
        // A stack comes back as a column LinePiece, and values [4, 5] read 5 then 4.
        assertEquals("column", stack.kind)
        assertEquals(listOf("5", "4"), top.map { it.value })
        assertEquals(listOf("top"), top[0].pointers)
        assertEquals(listOf("active"), (vars as LinePiece).items.single().marks)
        // Grid mark keys are "row,col", so "1,0" lands on rows[1][0].
        assertEquals(listOf("found"), (grid as GridPiece).rows[1][0].marks)
        assertEquals("7", ((group as GroupPiece).items.single() as CellPiece).value)
        // The legend follows StatusLabels' order and holds only the marks used.
        assertEquals(listOf("active", "range", "found"), trace.legend.map { it.mark })
        assertEquals(emptyList<String>(), compiled.notes)
    }

    @Test
    fun `refuses a trace's shape`() {
        // Problems from every frame come back together, in frame order, and a whole-trace problem
        // has nothing before the colon. Frame 2's empty show is not refused, since only the first
        // frame must show something.
        assertEquals(
            listOf(
                ": Give the trace a title.",
                "frame 1: line 3 is not in the code, which has lines 1–2.",
                "frame 1: The first frame shows nothing: give show, a list of pieces.",
                "frame 2: Say in a line what this move does.",
                "frame 3: A frame is {\"text\", \"show\"?, \"line\"?}.",
            ),
            problems("""{"code": ["a", "b"], "frames": [{"text": "go", "line": 3}, {"show": []}, "x"]}"""),
        )
        // A line number needs code to point into, even when the frames are otherwise well formed.
        assertEquals(
            listOf("frame 1: line 1 is given, but the trace has no code."),
            problems("""{"title": "t", "frames": [{"text": "go", "line": 1, "show": []}]}"""),
        )
        assertEquals(listOf(": Give frames: at least one, each {\"text\", \"show\": [pieces]}."), problems("""{"title": "t"}"""))
    }

    @Test
    fun `refuses pieces it cannot draw`() {
        // Piece problems are placed as "frame › id" and come before the frame's duplicate-id
        // problem. Two values give indices 0–1, so mark 3 and pointer 5 fall outside, and grid
        // [[1]] has no row 2.
        assertEquals(
            listOf(
                "frame 1 › x: heap is not a kind a trace draws: cell, row, column, grid, group, array, stack, queue, vars.",
                "frame 1 › a: mark 3 is outside its indices 0–1.",
                "frame 1 › a: pointer i is 5, outside a's indices 0–1.",
                "frame 1 › g: mark 2,0 is outside the grid.",
                "frame 1: Two pieces are called a: give each its own id.",
            ),
            problems(
                """{"title": "t", "frames": [{"text": "go", "show": [
                  {"kind": "heap", "id": "x"},
                  {"kind": "array", "id": "a", "values": [1, 2], "marks": {"3": "active"}, "pointers": {"i": 5, "j": 2}},
                  {"kind": "grid", "id": "g", "rows": [[1]], "marks": {"2,0": "out"}},
                  {"kind": "cell", "id": "a", "value": 1}
                ]}]}"""
            ),
        )
    }

    @Test
    fun `notes a wordy frame`() {
        // Words w1 to w31 make one more than the default TraceLimits words of 30.
        val words = (1..31).joinToString(" ") { "w$it" }
        // The long text gives a note, not a problem, and a bare 1 in show still compiles.
        val compiled = compile("""{"title": "t", "frames": [{"text": "$words", "show": [1]}]}""") as TraceResult.Compiled
        assertEquals(listOf("frame 1 says 31 words: keep it to what the picture cannot show."), compiled.notes)
    }
}
