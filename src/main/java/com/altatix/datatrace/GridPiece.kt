/*
 * Models a table of trace pieces, where each inner list of rows is one row; column names and row
 * labels are kept as separate string lists beside the rows.
 */
package com.altatix.datatrace

import app.trace.TracePiece

/** A table-like layout with rows, columns, and row labels. */
data class GridPiece(
    override val id: String,
    override val label: String? = null,
    val rows: List<List<TracePiece>> = emptyList(),
    val columns: List<String> = emptyList(),
    val rowLabels: List<String> = emptyList(),
    override val marks: List<String> = emptyList(),
    val pointers: List<String> = emptyList(),
) : TracePiece {
  /**
   * Always the grid constant, and left out of the generated equals and copy.
   */
  val kind: String get() = KIND

  companion object {
    const val KIND = "grid"
  }
}
