package com.altatix.datatrace

/** What settling a trace gives: the trace with its notes, or every problem found. */
sealed class TraceResult {
  /** Notes point out what is allowed but could be better, such as a wordy frame. */
  data class Compiled(val trace: Trace, val notes: List<String>) : TraceResult()

  data class Refused(val problems: List<TraceProblem>) : TraceResult()
}
