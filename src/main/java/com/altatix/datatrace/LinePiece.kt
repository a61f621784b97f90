package com.altatix.datatrace

import app.trace.TracePiece

/** An ordered sequence of pieces, laid out as a row or a column. */
data class LinePiece(
    val kind: String,
    override val id: String,
    override val label: String? = null,
    val items: List<TracePiece> = emptyList(),
    override val marks: List<String> = emptyList(),
    val pointers: List<String> = emptyList(),
) : TracePiece {
  /**
   * Nothing here limits kind to these two values, and unlike the other pieces, kind takes part in
   * equals.
   */
  companion object {
    /** Kind value for a row. */
    const val ROW = "row"

    /** Kind value for a column. */
    const val COLUMN = "column"
  }
}
