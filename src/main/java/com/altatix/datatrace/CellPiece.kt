/*
 * Models one string value as a trace piece with an optional label, marks and pointers.
 */
package com.altatix.datatrace

import app.trace.TracePiece

/** One value holder. */
data class CellPiece(
    override val id: String,
    val value: String,
    override val label: String? = null,
    override val marks: List<String> = emptyList(),
    val pointers: List<String> = emptyList(),
) : TracePiece {
  /**
   * Declared in the body, so the generated equals and copy ignore it.
   */
  val kind: String get() = KIND

  companion object {
    const val KIND = "cell"
  }
}
