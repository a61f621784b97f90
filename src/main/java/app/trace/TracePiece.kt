/*
 * Gives the four piece classes one interface whose helpers return updated copies rather than
 * changing the piece itself. Marks and pointers are appended without duplicates, while a label is
 * set only when none is present yet. Any receiver outside those four classes makes a helper throw
 * NoWhenBranchMatchedException.
 */
package app.trace

import com.altatix.datatrace.CellPiece
import com.altatix.datatrace.GridPiece
import com.altatix.datatrace.GroupPiece
import com.altatix.datatrace.LinePiece

/**
 * Common surface across every piece variant. The helpers return a copy of the
 * piece with marks, pointers or a label applied.
 */
interface TracePiece {
    val id: String
    val label: String?
    val marks: List<String>

    /**
     * Appends before deduplicating, so existing marks keep their first positions: marking [a, b]
     * with [b, c] gives [a, b, c].
     */
    fun marked(more: List<String>): TracePiece = when (val p = this) {
        is CellPiece  -> p.copy(marks = (p.marks + more).distinct())
        is LinePiece  -> p.copy(marks = (p.marks + more).distinct())
        is GridPiece  -> p.copy(marks = (p.marks + more).distinct())
        is GroupPiece -> p.copy(marks = (p.marks + more).distinct())
        else -> throw NoWhenBranchMatchedException()
    }

    /**
     * Adding a pointer name that is already present returns an equal copy rather than a second
     * entry.
     */
    fun pointed(name: String): TracePiece = when (val p = this) {
        is CellPiece  -> p.copy(pointers = (p.pointers + name).distinct())
        is LinePiece  -> p.copy(pointers = (p.pointers + name).distinct())
        is GridPiece  -> p.copy(pointers = (p.pointers + name).distinct())
        is GroupPiece -> p.copy(pointers = (p.pointers + name).distinct())
        else -> throw NoWhenBranchMatchedException()
    }

    fun labelled(text: String): TracePiece {
        if (label != null) return this // don't overwrite an explicit label
        return when (val p = this) {
            is CellPiece  -> p.copy(label = text)
            is LinePiece  -> p.copy(label = text)
            is GridPiece  -> p.copy(label = text)
            is GroupPiece -> p.copy(label = text)
            else -> throw NoWhenBranchMatchedException()
        }
    }
}
