package com.altatix.datatrace

import tools.jackson.databind.JsonNode

/**
 * A checked trace: its frames and its legend. A program trace also keeps its inputs, its program
 * and the arguments it ran with.
 */
data class Trace(
    val title: String,
    val frames: List<TraceFrame>,
    val code: List<String>,
    val summary: String,
    val legend: List<TraceKey>,
    val inputs: List<TraceInput> = emptyList(),
    val program: String? = null,
    val arguments: JsonNode? = null,
)
