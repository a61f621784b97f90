package com.altatix.datatrace

/**
 * How large a trace may grow: its frames, the cells one frame draws, how deep pieces nest, and the
 * words of a frame's text before it earns a note.
 */
data class TraceLimits(
    val frames: Int = 100,
    val cells: Int = 300,
    val depth: Int = 5,
    val words: Int = 30,
)
