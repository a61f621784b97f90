/*
 * Checks a JSON description of a trace and builds a Trace from it, gathering every problem into
 * one list instead of stopping at the first. compile reads the title, then the code, then the
 * frames. The code is parsed first because parseLine checks each frame's line number against the
 * code's line count. Each frame's pieces come from TraceLayout, which is handed the same problem
 * list. Any problem refuses the whole trace. Otherwise a legend is built from the status labels
 * found in the pieces, and notes about wordy frames are returned with the trace.
 */
package app.trace

import com.altatix.datatrace.CellPiece
import com.altatix.datatrace.GridPiece
import com.altatix.datatrace.GroupPiece
import com.altatix.datatrace.LinePiece
import com.altatix.datatrace.Trace
import com.altatix.datatrace.TraceFrame
import com.altatix.datatrace.TraceKey
import com.altatix.datatrace.TraceLimits
import com.altatix.datatrace.TraceProblem
import com.altatix.datatrace.TraceResult
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/** Turns JSON into a [Trace], or refuses it with the problems found. */
class TraceParser(
  private val limits: TraceLimits = TraceLimits(),
) {
  fun compile(node: JsonNode): TraceResult {
    // A non-object input is refused at once with a single problem, and no other field is checked.
    if (!node.isObject) return refusal("A trace is a JSON object: {\"title\", \"code\"?, \"frames\"}.")

    val problems = ArrayList<TraceProblem>()
    val notes = ArrayList<String>()

    val title = node.readTrimmedString("title")
    if (title.isEmpty()) problems += TraceProblem("", "Give the trace a title.")

    val code = parseCode(node.get("code"), problems)

    val framesNode = node.get("frames")
    if (framesNode == null || !framesNode.isArray || framesNode.size() == 0) {
      problems += TraceProblem("", "Give frames: at least one, each {\"text\", \"show\": [pieces]}.")
    } else if (framesNode.size() > limits.frames) {
      problems += TraceProblem(
        "",
        "It has ${framesNode.size()} frames, more than ${limits.frames}: " +
          "show fewer moves, or a smaller example.",
      )
    }

    val frames = ArrayList<TraceFrame>()
    // Frames are only parsed when the array fits the limit, so an over-long trace reports just its
    // count and not each frame's faults.
    if (framesNode != null && framesNode.isArray && framesNode.size() <= limits.frames) {
      // A frame without "show" repeats the pieces of the frame before it.
      var lastPieces: List<TracePiece>? = null
      for ((index, frameNode) in framesNode.withIndex()) {
        val where = "frame ${index + 1}"
        if (!frameNode.isObject) {
          problems += TraceProblem(where, "A frame is {\"text\", \"show\"?, \"line\"?}.")
          continue
        }
        val text = frameNode.readTrimmedString("text")
        // Blank parts from the split are not counted. Going over limits.words only adds a note,
        // which does not refuse the trace.
        val words = text.split(Regex("\\s+")).count(String::isNotBlank)
        if (text.isEmpty()) {
          problems += TraceProblem(where, "Say in a line what this move does.")
        } else if (words > limits.words) {
          notes += "$where says $words words: keep it to what the picture cannot show."
        }

        val line = parseLine(frameNode.get("line"), code, where, problems)

        val showNode = frameNode.get("show")
        val pieces =
          when {
            // A missing or null show reuses the previous frame's pieces. Only a first frame, with
            // nothing before it, records a problem here.
            showNode == null || showNode.isNull ->
              lastPieces
                ?: run {
                  problems += TraceProblem(where, "The first frame shows nothing: give show, a list of pieces.")
                  emptyList()
                }
            !showNode.isArray -> {
              problems += TraceProblem(where, "show is a list of pieces.")
              emptyList()
            }
            else -> TraceLayout(limits, problems, where).pieces(showNode)
          }
        // This is set even when the pieces are an error's empty list. A later frame without show
        // then repeats that empty list, but the recorded problem already refuses the trace.
        lastPieces = pieces

        frames += TraceFrame(text = text, pieces = pieces, line = line)
      }
    }

    // The check waits until every frame is read, so all problems come back together.
    if (problems.isNotEmpty()) return TraceResult.Refused(problems)

    val allLabels =
      frames
        .flatMap { frame -> frame.pieces.flatMap { collectLabels(it) } }
        .toSet()
    // The legend follows the order of StatusLabels.keys, not the order in which labels appear, and
    // it keeps only the labels some piece uses.
    val legend =
      StatusLabels.keys.filter { it in allLabels }.map {
        TraceKey(it, StatusLabels.labels.getValue(it))
      }

    return TraceResult.Compiled(
      trace =
        Trace(
          title = title,
          frames = frames,
          code = code,
          summary = node.readTrimmedString("summary"),
          legend = legend,
        ),
      notes = notes,
    )
  }

  private fun parseCode(
    node: JsonNode?,
    problems: MutableList<TraceProblem>,
  ): List<String> =
    when {
      node == null || node.isNull -> emptyList()
      // trimEnd stops a trailing newline from adding an empty last line: "a\nb\n" gives ["a",
      // "b"].
      node.isString -> node.asString().trimEnd().lines()
      // An array counts only if every item is a string. An empty array passes and yields no code.
      node.isArray && node.all(JsonNode::isString) -> node.asSequence().map { it.asString() }.toList()
      else -> {
        problems += TraceProblem("", "code is the code as text, or a list of its lines.")
        emptyList()
      }
    }

  private fun parseLine(
    node: JsonNode?,
    code: List<String>,
    where: String,
    problems: MutableList<TraceProblem>,
  ): Int? {
    if (node == null || node.isNull) return null
    if (!node.isIntegralNumber) {
      problems += TraceProblem(where, "line is a line number of the code.")
      return null
    }
    val line = node.asInt()
    if (code.isEmpty()) {
      problems += TraceProblem(where, "line $line is given, but the trace has no code.")
    } else if (line !in 1..code.size) {
      problems += TraceProblem(where, "line $line is not in the code, which has lines 1–${code.size}.")
    }
    return line
  }

  /**
   * Gathers a piece's own marks plus those of all nested pieces, recursively. A grid's rows are
   * flattened first.
   */
  private fun collectLabels(piece: TracePiece): List<String> =
    piece.marks +
      when (piece) {
        is CellPiece -> emptyList()
        is LinePiece -> piece.items.flatMap(::collectLabels)
        is GridPiece -> piece.rows.flatten().flatMap(::collectLabels)
        is GroupPiece -> piece.items.flatMap(::collectLabels)
        else -> throw NoWhenBranchMatchedException()
      }

  private fun refusal(problem: String): TraceResult.Refused =
    TraceResult.Refused(listOf(TraceProblem("", problem)))

  companion object {
    val mapper: JsonMapper = JsonMapper.builder().build()
  }
}
