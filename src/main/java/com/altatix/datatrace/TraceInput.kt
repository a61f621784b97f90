package com.altatix.datatrace

import tools.jackson.databind.JsonNode

/**
 * One setting a program trace runs with: its name, its kind, its default and, for a choice, its
 * options.
 */
data class TraceInput(
    val name: String,
    val kind: String,
    val default: JsonNode,
    val options: List<JsonNode>,
    val label: String?,
) {
  companion object {
    /** The kinds an input takes. */
    val KINDS: List<String> = listOf("number", "text", "list", "choice")
  }
}
