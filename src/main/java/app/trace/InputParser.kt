package app.trace

import com.altatix.datatrace.TraceInput
import com.altatix.datatrace.TraceLimits
import com.altatix.datatrace.TraceProblem
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

/**
 * Reads a trace's inputs: a list of named settings with a kind and a default, each
 * refused back with the field it points at, and call arguments checked against them
 */
internal class InputParser(
    private val limits: TraceLimits,
    private val problems: MutableList<TraceProblem>,
) {
    /** Reads an inputs array into settings, which come back worth showing even when some entries do not */
    fun parseInputs(node: JsonNode?): List<TraceInput> {
        if (node == null || node.isNull) return emptyList()
        if (!node.isArray) {
            addProblem("inputs", "inputs is a list: [{\"name\", \"kind\", \"default\"}].")
            return emptyList()
        }
        val names = mutableSetOf<String>()
        // Entries that fail a check are dropped, and each one leaves one problem, so the valid
        // settings still come back.
        return node.mapIndexedNotNull { position, setting ->
            val name = setting.readTrimmedString("name")
            // An entry without a name is named by its 1-based place, so the third such entry is
            // reported as "input 3".
            val field = "input ${name.ifEmpty { (position + 1).toString() }}"
            val kind = setting.readTrimmedString("kind")
            val default = setting.get("default")
            val options = setting.get("options")
                ?.takeIf { it.isArray }
                ?.toList()
                .orEmpty()
            // Checks run in this order and the first one that fails is the only one reported for
            // the entry.
            when {
                !setting.isObject -> {
                    addProblem(field, "An input is {\"name\", \"kind\", \"default\", \"options\"?}.")
                    null
                }
                !NAME_PATTERN.matches(name) -> {
                    addProblem(field, "Give it a name the program reads, such as target.")
                    null
                }
                // Only a name that passed the pattern reaches this check. The first entry keeps
                // the name and any later entry with it is refused.
                !names.add(name) -> {
                    addProblem(field, "Two inputs are called $name.")
                    null
                }
                kind !in TraceInput.KINDS -> {
                    addProblem(field, "Its kind is one of ${TraceInput.KINDS.joinToString()}.")
                    null
                }
                // A JSON null counts as having no default.
                default == null || default.isNull -> {
                    addProblem(field, "Give it a default: the value the trace first runs with.")
                    null
                }
                // A choice needs at least one option, and no option may be an array or object.
                kind == "choice" && (options.isEmpty() || options.any { it.isContainer }) -> {
                    addProblem(field, "A choice gives its options: a list of values.")
                    null
                }
                else -> TraceInput(
                    name,
                    kind,
                    default,
                    options,
                    setting.readTrimmedString("label").ifEmpty { null },
                ).takeIf { it.checkValue(default, field) }
            }
        }
    }

    /** Settles the arguments a call runs with: the typed values kept, the defaults filling the rest */
    fun buildArguments(inputs: List<TraceInput>, values: JsonNode?): ObjectNode {
        val arguments = TraceParser.mapper.createObjectNode()
        // A name that matches no input is reported back rather than ignored
        if (values != null && values.isObject) {
            values.propertyNames()
                .filter { name -> inputs.none { it.name == name } }
                .forEach { addProblem("input $it", "This trace has no input called $it.") }
        }
        for (input in inputs) {
            // A missing or null argument falls back to the default. A wrong typed value is
            // reported and left out, and the default does not replace it.
            val value = values?.get(input.name)?.takeUnless { it.isNull } ?: input.default
            if (input.checkValue(value, "input ${input.name}")) arguments.set(input.name, value)
        }
        return arguments
    }

    /** Checks one value against a setting */
    private fun TraceInput.checkValue(value: JsonNode, field: String): Boolean {
        val expected = when (kind) {
            "number" -> if (value.isNumber) null else "is a number"
            "text" -> if (value.isString) null else "is text"
            "list" -> when {
                !value.isArray || value.any { it.isContainer } -> "is a list of values"
                value.size() > limits.cells -> "takes at most ${limits.cells} values"
                else -> null
            }
            else -> if (options.any { it == value }) null else "is one of ${options.joinToString { it.describe() }}"
        }
        return if (expected == null) {
            true
        } else {
            addProblem(field, "$name $expected.")
            false
        }
    }

    private fun addProblem(field: String, message: String) {
        problems.add(TraceProblem(field, message))
    }

    /** Describes an option for a problem message */
    private fun JsonNode.describe(): String = TraceLayout.describe(this)

    private companion object {
        /** A name reads like the handle it is: a JavaScript identifier */
        val NAME_PATTERN = Regex("[A-Za-z_\$][A-Za-z0-9_\$]*")
    }
}
