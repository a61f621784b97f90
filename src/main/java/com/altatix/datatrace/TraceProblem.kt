package com.altatix.datatrace

/** One reason a trace is refused: where it is, such as "frame 2 › nums", and what to change. */
data class TraceProblem(
    val at: String,
    val message: String,
)
