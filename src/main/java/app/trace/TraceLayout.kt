package app.trace

import com.altatix.datatrace.CellPiece
import com.altatix.datatrace.GridPiece
import com.altatix.datatrace.GroupPiece
import com.altatix.datatrace.LinePiece
import com.altatix.datatrace.TraceLimits
import com.altatix.datatrace.TraceProblem
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.IntNode

/**
 * Builds the pieces a trace draws from JSON, and reports what it cannot read as problems.
 *
 * ```
 * "array": {
 *   "ids": "index",                    // index | value
 *   "items": [{ "id": "8", "label": "8", ... }],
 *   "pointers": { "i": 3, "j": 5 },    // null or -1 when it points nowhere
 *   "marks": { "3": "active", "0-6": "range" },  // an index, "start-end", or "*" for the whole line
 *   "index": true                      // number the cells
 * },
 * "stack": { same idea, drawn newest on top, top pointer on the last item },
 * "grid":  { "rows": [[...]], "columns": ["0",".."], "rowLabels": ["a","b"],
 *            "marks": { "1,2": "active" } },
 * "vars":  { "values": { "lo": 2, "hi": 6, "mid": 3 }, "marks": { "mid": "active" } },
 * "group": { "label": "Frame f3", "items": [ pieces... ] }
 * ```
 */
class TraceLayout(
    private val limits: TraceLimits,
    private val problems: MutableList<TraceProblem>,
    private val source: String,
) {
    /**
     * Ids are unique across the whole layout, not within one piece.
     */
    private val ids = HashSet<String>()
    /**
     * Counts only cells, including those inside lines, grids and vars, never the containers
     * themselves.
     */
    private var cellCount = 0

    /** The pieces the JSON list describes; a piece that cannot be read is left out and reported as a problem. */
    fun pieces(node: JsonNode): List<TracePiece> {
        val list = ArrayList<TracePiece>()
        node.forEachIndexed { i, n ->
            readPiece(n, source, "p${i + 1}", depth = 1)?.let(list::add)
        }
        // Checked once after every piece is read, so the total covers all pieces; the pieces are
        // still returned.
        if (cellCount > limits.cells) {
            problem(source, "It draws $cellCount cells, more than ${limits.cells}: use a smaller example.")
        }
        return list
    }

    private fun readPiece(node: JsonNode, path: String, label: String, depth: Int): TracePiece? {
        if (depth > limits.depth) {
            problem(path, "Pieces nest ${limits.depth} deep at most.")
            return null
        }
        // A bare value is a cell; a bare list is a row.
        if (node.isArray) return readLine("row", label, null, node, "$path › $label", depth)?.let { register(it) }
        if (!node.isObject) return register(CellPiece(label, textOf(node)))

        // Without an id the positional label stands in, such as "p1" or "arr[2]".
        val id = node.readTrimmedString("id").ifEmpty { label }
        val at = "$path › $id"
        val title = node.readTrimmedString("label").ifEmpty { null }
        return when (val kind = node.readTrimmedString("kind")) {
            "cell" -> readCell(id, title, node, at)
            "row", "column", "array", "queue", "stack" ->
                readLine(kind, id, title, node["items"] ?: node["values"], at, depth, node)
            "vars" -> readVars(id, title, node, at)
            "group" -> readGroup(id, title, node, at, depth)
            "grid" -> readGrid(id, title, node, at, depth)
            "" -> { problem(at, "Say its kind: ${kinds.joinToString()}."); null }
            else -> { problem(at, "$kind is not a kind a trace draws: ${kinds.joinToString()}."); null }
        }?.let { piece ->
            // A mark on the piece itself (an object's "mark", not a mark on one of its cells).
            val marked = node["mark"]?.let { piece.marked(marksOf(it, at)) } ?: piece
            // Only a piece that was read is registered; one returned as null takes no id.
            register(marked)
        }
    }

    private fun readCell(id: String, label: String?, node: JsonNode, path: String): TracePiece? {
        val value = node["value"]
        if (value != null && value.isContainer) {
            problem(path, "A cell holds one value; put a row or a group around several.")
            return null
        }
        return CellPiece(id, textOf(value), label, node["marks"]?.let { marksOf(it, path) } ?: emptyList())
    }

    private fun readLine(
        kind: String,
        id: String,
        label: String?,
        items: JsonNode?,
        path: String,
        depth: Int,
        node: JsonNode? = null,
    ): TracePiece? {
        if (items == null || !items.isArray) {
            problem(path, "Give its items as a list.")
            return null
        }
        // How the cells are told apart: by their position, or with "ids": "value" by the value itself.
        // A container keeps its position.
        val byValue = node?.readTrimmedString("ids") == "value"
        // With "ids": "value", two items with the same value get the same id, e.g. "a:8" twice,
        // and register reports them as duplicates.
        val cells = items.mapIndexed { i, child ->
            readPiece(
                child, path,
                label = when {
                    !byValue -> "$id[$i]"
                    child.isContainer -> "$id[$i]"
                    else -> "$id:${textOf(child)}"
                },
                depth = depth + 1,
            )
        }
        // One unreadable item drops the whole line, but every item is read first so each of their
        // problems is still reported.
        if (cells.any { it == null }) return null
        // An array is always numbered; any other line only with "index": true.
        val numbered = kind == "array" || (node?.get("index")?.asBoolean(false) == true)
        val laid = cells.filterNotNull().mapIndexed { i, c -> if (numbered) c.labelled("$i") else c }.toMutableList()

        // "marks": { "2-5": "range", "7": "active", "*": "visited" }
        node?.get("marks")?.let { m ->
            if (!m.isObject) {
                problem(path, "marks is {\"3\": \"active\", \"0-6\": \"range\"}: an index or a range, and a mark.")
            } else for ((range, mark) in m.properties()) {
                // A bad range skips only that mark; the others still apply.
                val span = parseRange(range, laid.size, path) ?: continue
                val marks = marksOf(mark, path)
                for (i in span) laid[i] = laid[i].marked(marks)
            }
        }

        // "pointers": { "i": 3, "j": -1 }  → a label under the cell it points at. Null or -1 is nowhere.
        val pointers = LinkedHashMap<String, JsonNode>()
        node?.get("pointers")?.let { p ->
            if (!p.isObject) problem(path, "pointers is {\"lo\": 0, \"mid\": 3}: a name and an index.")
            else for ((name, index) in p.properties()) pointers[name] = index
        }

        // A stack points at its top and a queue at its ends, unless the JSON already names those pointers.
        if (laid.isNotEmpty()) when (kind) {
            "stack" -> pointers.putIfAbsent("top", numberNode(laid.size - 1))
            "queue" -> {
                pointers.putIfAbsent("front", numberNode(0))
                pointers.putIfAbsent("back", numberNode(laid.size - 1))
            }
        }
        // JSON pointers come first in this map, then the defaults, so a cell's pointer labels
        // follow that order.
        for ((name, index) in pointers) {
            when {
                index.isNull -> Unit // points nowhere
                // One past the last item points nowhere too.
                index.isIntegralNumber && (index.asInt() == -1 || index.asInt() == laid.size) -> Unit
                !index.isIntegralNumber ->
                    problem(path, "pointer $name is an index (a whole number), or null when it points nowhere.")
                // Reached only for whole numbers other than -1 and the size, so with 5 items, 7 or
                // -2 is reported while 5 points nowhere.
                index.asInt() !in laid.indices ->
                    problem(
                        path, "pointer $name is ${index.asInt()}, ${
                            if (laid.isEmpty()) "but $id is empty" else "outside $id's indices 0–${laid.size - 1}"
                        }."
                    )
                else -> laid[index.asInt()] = laid[index.asInt()].pointed(name)
            }
        }

        // The stack is reversed only here, after marks and pointers, so their indices count in
        // JSON order; index 0 is the bottom and is drawn last.
        return LinePiece(
            kind = if (kind == "column" || kind == "stack") "column" else "row",
            id = id,
            label = label,
            items = if (kind == "stack") laid.reversed() else laid,
        )
    }

    private fun readVars(id: String, label: String?, node: JsonNode, path: String): TracePiece? {
        val values = node["values"]
        if (values == null || !values.isObject) {
            problem(path, "vars takes values: {\"lo\": 0, \"hi\": 6}.")
            return null
        }
        val marks = node["marks"]
        if (marks != null && !marks.isObject) {
            problem(path, "marks of vars is {\"mid\": \"active\"}: a name and a mark.")
        }
        // A mark on a name that is not in `values` would silently vanish: say so.
        if (marks != null && marks.isObject) {
            marks.propertyNames()?.filter { values[it] == null }?.forEach {
                problem(path, "marks names $it, which is not one of its values.")
            }
        }
        // Unlike a line, a vars piece keeps its plain values when one value is a container.
        val cells = values.properties().mapNotNull { (name, value) ->
            if (value.isContainer) {
                problem(path, "$name is not a plain value: draw it as its own piece.")
                null
            } else {
                register(
                    CellPiece(
                        "$id.$name", textOf(value), label = name,
                        marks = marks?.get(name)?.let { marksOf(it, path) } ?: emptyList()
                    )
                )
            }
        }
        // The vars piece itself is registered by readPiece; its cells are registered above.
        return LinePiece("column", id, label, cells)
    }

    private fun readGrid(id: String, label: String?, node: JsonNode, path: String, depth: Int): TracePiece? {
        val rows = node["rows"]
        if (rows == null || !rows.isArray || !rows.all { it.isArray }) {
            problem(path, "A grid takes rows: a list of lists.")
            return null
        }
        val cells = rows.mapIndexed { r, row -> row.mapIndexed { c, n -> readPiece(n, path, "$id[$r][$c]", depth + 1) } }
        // One unreadable cell drops the whole grid.
        if (cells.any { row -> row.any { it == null } }) return null
        val laid = cells.map { row -> row.filterNotNull().toMutableList() }
        // Row 0 sets the width; an empty grid is 0 wide. Ragged rows are reported but still drawn.
        val width = laid.firstOrNull()?.size ?: 0
        laid.forEachIndexed { r, row ->
            if (row.size != width) problem(path, "row $r has ${row.size} cells, row 0 has $width: every row is as wide.")
        }
        // "marks": { "2,3": "active" }
        node["marks"]?.let { m ->
            if (!m.isObject) {
                problem(path, "marks of a grid is {\"2,3\": \"active\"}: a row and a column, and a mark.")
            } else for ((where, mark) in m.properties()) {
                // "2,3" gives (2, 3); "2" leaves the column null, and "2,3,4" is caught by the
                // comma count.
                val (r, c) = where.split(",").map { it.trim().toIntOrNull() }.let {
                    it.getOrNull(0) to it.getOrNull(1)
                }
                if (r == null || c == null || where.count { it == ',' } != 1) {
                    problem(path, "mark $where is not a row and a column, such as \"2,3\".")
                } else if (r !in laid.indices || c !in laid[r].indices) {
                    problem(path, "mark $where is outside the grid.")
                } else laid[r][c] = laid[r][c].marked(marksOf(mark, path))
            }
        }
        val columnLabels = labels(node["columns"], "columns", path)
        val rowLabels = labels(node["rowLabels"], "rowLabels", path)
        // An empty heading list means no headings and is not checked against the width.
        if (columnLabels.isNotEmpty() && columnLabels.size != width) {
            problem(path, "It has ${columnLabels.size} column headings for $width columns.")
        }
        if (rowLabels.isNotEmpty() && rowLabels.size != laid.size) {
            problem(path, "It has ${rowLabels.size} row labels for ${laid.size} rows.")
        }
        return GridPiece(id, label, laid, columnLabels, rowLabels)
    }

    private fun readGroup(id: String, label: String?, node: JsonNode, path: String, depth: Int): TracePiece? {
        val items = node["items"]
        if (items == null || !items.isArray) {
            problem(path, "A group takes items: the pieces inside it.")
            return null
        }
        val children = items.mapIndexed { i, n -> readPiece(n, path, "$id[$i]", depth + 1) }
        if (children.any { it == null }) return null
        return GroupPiece(id, label, children.filterNotNull())
    }

    /**
     * "2-5" → 2..5, "7" → 7..7, "*" → every index. Null, with a problem, when it is not that shape,
     * is an empty range or lies outside the indices.
     */
    private fun parseRange(text: String, size: Int, path: String): IntRange? {
        val range = when {
            text.trim() == "*" -> 0 until size
            // Splitting on '-' means a negative index such as "-1" is never read as a number and
            // is reported as the wrong shape; "5-2" gives an empty range, reported below.
            text.contains('-') -> text.split("-").map { it.trim().toIntOrNull() }.takeIf { it.size == 2 }?.let { (a, b) ->
                if (a == null || b == null) null else a..b
            }
            else -> text.trim().toIntOrNull()?.let { it..it }
        }
        if (range == null) {
            problem(path, "mark $text is not an index, a range like \"2-5\", or \"*\".")
            return null
        }
        // "*" on an empty line is an empty range that is allowed and marks nothing.
        if (range.isEmpty() && text.trim() != "*") {
            problem(path, "mark $text is an empty range.")
            return null
        }
        if (!range.isEmpty() && (range.first < 0 || range.last >= size)) {
            problem(path, "mark $text is outside its indices 0–${size - 1}.")
            return null
        }
        return range
    }

    /** A mark is one of the named ones; any other text is reported as a problem and left out. */
    private fun marksOf(node: JsonNode, path: String): List<String> {
        // Marks are one text or a list of them; an empty list gives no marks and no problem.
        val out = if (node.isArray) node.asSequence().map { it.asString("") }.toList() else listOf(node.asString(""))
        out.filterNot { it in StatusLabels.keys }.forEach {
            problem(path, "\"$it\" is not a mark: ${StatusLabels.keys.joinToString()}.")
        }
        return out.filter { it in StatusLabels.keys }
    }

    private fun labels(node: JsonNode?, field: String, path: String): List<String> {
        if (node == null || node.isNull) return emptyList()
        if (!node.isArray || node.any { it.isContainer }) {
            problem(path, "$field is a list of words.")
            return emptyList()
        }
        // A null item in the list becomes an empty label.
        return node.asSequence().map(Companion::textOf).toList()
    }

    /** Records the piece's id and counts its cells; two pieces with the same id are a problem. */
    private fun register(piece: TracePiece): TracePiece {
        if (!ids.add(piece.id)) {
            problem(source, "Two pieces are called ${piece.id}: give each its own id.")
        }
        // Bare values read as cells count here too.
        if (piece is CellPiece) cellCount++
        return piece
    }

    private fun problem(path: String, message: String) {
        problems.add(TraceProblem(path, message))
    }

    companion object {
        /** The piece kinds a trace draws. */
        val kinds: List<String> = listOf("cell", "row", "column", "grid", "group", "array", "stack", "queue", "vars")

        /** An option as it reads in JSON, so that the text "3" and the number 3 read apart. */
        fun describe(node: JsonNode): String = node.toString()

        /**
         * A null node, JSON null and a missing node all give an empty text.
         */
        fun textOf(node: JsonNode?): String =
            if (node == null || node.isNull || node.isMissingNode) "" else node.asString("")

        /**
         * Default pointers are JSON nodes so they pass the same checks as those the JSON gives.
         */
        private fun numberNode(value: Int): JsonNode = IntNode.valueOf(value)
    }
}
