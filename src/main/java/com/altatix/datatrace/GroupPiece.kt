/*
 * Holds a list of nested trace pieces under one id, so a group can contain cells, grids or other
 * groups.
 */
package com.altatix.datatrace

import app.trace.TracePiece

/** A named collection of pieces. */
data class GroupPiece(
    override val id: String,
    override val label: String? = null,
    val items: List<TracePiece> = emptyList(),
    override val marks: List<String> = emptyList(),
    val pointers: List<String> = emptyList(),
) : TracePiece {
  /**
   * Fixed to the group constant, outside equals and copy.
   */
  val kind: String get() = KIND

  companion object {
    const val KIND = "group"
  }
}
