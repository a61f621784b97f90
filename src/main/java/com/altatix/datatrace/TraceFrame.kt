package com.altatix.datatrace

import app.trace.TracePiece

/** One step of a trace: its text, its pieces and an optional line number. */
data class TraceFrame(
    val text: String,
    val pieces: List<TracePiece>,
    val line: Int? = null,
)
