/*
 * Pairs each status key with a short plain-English meaning for display.
 */
package app.trace

internal object StatusLabels {
    val labels: Map<String, String> = linkedMapOf(
        "active" to "being looked at",
        "range" to "still in play",
        "out" to "ruled out",
        "done" to "finished",
        "found" to "the answer",
        "new" to "just added",
        "error" to "wrong or failed",
    )

    /**
     * Keeps declaration order, since labels is built with linkedMapOf.
     */
    val keys: List<String> = labels.keys.toList()
}
