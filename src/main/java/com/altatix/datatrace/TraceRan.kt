package com.altatix.datatrace

import tools.jackson.databind.JsonNode

/** What running a program gives: the frames it recorded as JSON, or why it failed. */
sealed class TraceRan {
  data class Frames(val frames: JsonNode) : TraceRan()

  /** The line is the program's, when the failure can be traced to one. */
  data class Failed(val message: String, val line: Int? = null) : TraceRan()
}
