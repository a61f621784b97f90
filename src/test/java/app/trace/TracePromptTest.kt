/*
 * Checks that the prompt names every piece kind, every input kind and every mark with its label,
 * and the failure lists exactly the missing phrases.
 */
package app.trace

import com.altatix.datatrace.TraceInput
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TracePromptTest {
    @Test
    fun `names every piece kind, input kind and mark`() {
        val named = listOf(
            "Kinds: ${TraceLayout.kinds.joinToString()}.",
            "Input kinds: ${TraceInput.KINDS.joinToString()} ",
        ) + StatusLabels.labels.map { (mark, label) -> "$mark ($label)" }
        assertEquals(emptyList<String>(), named.filterNot { it in TracePrompt.prompt })
    }
}
