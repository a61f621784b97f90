package com.altatix.datatrace

/** One line of a trace's legend: a mark and what it means. */
data class TraceKey(
    val mark: String,
    val label: String,
)
