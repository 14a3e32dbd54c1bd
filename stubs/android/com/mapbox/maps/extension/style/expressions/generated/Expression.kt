// Stands in for the Mapbox Maps SDK's style expressions (com.mapbox.maps.extension.style.expressions):
// an expression is kept as its operator and arguments, and can be evaluated against a feature.
package com.mapbox.maps.extension.style.expressions.generated

import com.google.gson.JsonElement
import com.mapbox.geojson.Feature

/**
 * Expressions are kept as an operator and its argument list, built by the DSL builders and
 * companion factories, printed in the style's JSON array form and evaluated in Kotlin against a
 * feature through evaluate, a method the SDK's own Expression does not have because its renderer
 * evaluates expressions natively.
 */
open class Expression internal constructor(val operator: String?, val arguments: List<Any?>) {
    /** A literal value: a string, number, boolean or list. */
    internal constructor(literal: Any?) : this(null, listOf(literal))

    val isLiteral: Boolean get() = operator == null

    /** The expression in the style's JSON array form, e.g. ["get", "iid"]. */
    override fun toString(): String =
        if (operator == null) literalString(arguments[0])
        else (listOf("\"$operator\"") + arguments.map { if (it is Expression) it.toString() else literalString(it) })
            .joinToString(", ", "[", "]")

    private fun literalString(v: Any?): String = when (v) {
        is String -> "\"$v\""
        is List<*> -> v.joinToString(", ", "[", "]") { literalString(it) }
        else -> v.toString()
    }

    override fun equals(other: Any?) = other is Expression && other.operator == operator && other.arguments == arguments
    override fun hashCode() = (operator?.hashCode() ?: 0) * 31 + arguments.hashCode()

    /**
     * Evaluates the expression for a feature at a zoom, as the renderer does for filters and
     * data-driven properties. Operators this stand-in does not know evaluate to null.
     */
    fun evaluate(feature: Feature, zoom: Double): Any? {
        fun arg(i: Int): Any? = arguments.getOrNull(i).let { if (it is Expression) it.evaluate(feature, zoom) else it }
        // A "format" expression evaluates here to the plain text of its sections joined together,
        // with each section's option map dropped, whereas the renderer yields formatted sections
        // that keep their options.
        return when (operator) {
            null -> arguments[0]
            "get" -> feature.properties()?.get(arg(0) as? String ?: return null)?.let { unwrap(it) }
            "has" -> feature.hasProperty(arg(0) as? String ?: return false)
            "!" -> arg(0) != true
            "all" -> arguments.indices.all { arg(it) == true }
            "any" -> arguments.indices.any { arg(it) == true }
            "zoom" -> zoom
            "==" -> compare(arg(0), arg(1)) == 0
            "!=" -> compare(arg(0), arg(1)) != 0
            ">" -> compare(arg(0), arg(1)).let { it != null && it > 0 }
            ">=" -> compare(arg(0), arg(1)).let { it != null && it >= 0 }
            "<" -> compare(arg(0), arg(1)).let { it != null && it < 0 }
            "<=" -> compare(arg(0), arg(1)).let { it != null && it <= 0 }
            "format" -> arguments.indices.mapNotNull { arg(it)?.takeUnless { v -> v is Map<*, *> } }.joinToString("")
            "literal" -> arg(0)
            else -> null
        }
    }

    private fun unwrap(e: JsonElement): Any? = when {
        e.isJsonNull -> null
        e.isJsonPrimitive && e.asJsonPrimitive.isBoolean -> e.asBoolean
        e.isJsonPrimitive && e.asJsonPrimitive.isNumber -> e.asDouble
        e.isJsonPrimitive -> e.asString
        else -> e.toString()
    }

    private fun compare(a: Any?, b: Any?): Int? = when {
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is String && b is String -> a.compareTo(b)
        a == b -> 0
        else -> null
    }

    /** Collects the arguments of an expression built with the DSL. */
    open class ExpressionBuilder(private val operator: String) {
        internal val arguments = ArrayList<Any?>()

        fun addArgument(expression: Expression) = apply { arguments.add(expression) }

        fun literal(value: String) = addArgument(Expression(value))
        fun literal(value: Double) = addArgument(Expression(value))
        fun literal(value: Long) = addArgument(Expression(value))
        fun literal(value: Boolean) = addArgument(Expression(value))

        fun zoom() = addArgument(Expression("zoom", emptyList()))

        fun get(key: String) = addArgument(Expression("get", listOf(Expression(key))))
        fun get(block: ExpressionBuilder.() -> Unit) = addArgument(build("get", block))
        fun has(block: ExpressionBuilder.() -> Unit) = addArgument(build("has", block))
        fun not(block: ExpressionBuilder.() -> Unit) = addArgument(build("!", block))
        fun all(block: ExpressionBuilder.() -> Unit) = addArgument(build("all", block))
        fun gt(block: ExpressionBuilder.() -> Unit) = addArgument(build(">", block))
        fun gte(block: ExpressionBuilder.() -> Unit) = addArgument(build(">=", block))
        fun lt(block: ExpressionBuilder.() -> Unit) = addArgument(build("<", block))
        fun lte(block: ExpressionBuilder.() -> Unit) = addArgument(build("<=", block))
        fun eq(block: ExpressionBuilder.() -> Unit) = addArgument(build("==", block))

        open fun build(): Expression = Expression(operator, arguments.toList())
    }

    /** Collects the sections of a "format" expression. */
    class FormatBuilder {
        private val sections = ArrayList<Any?>()

        fun formatSection(content: Expression) = apply {
            sections.add(content)
            sections.add(emptyMap<String, Any>())
        }

        fun formatSection(content: String) = formatSection(Expression(content))

        fun build() = Expression("format", sections.toList())
    }

    companion object {
        internal fun build(operator: String, block: ExpressionBuilder.() -> Unit): Expression =
            ExpressionBuilder(operator).apply(block).build()

        @JvmStatic fun literal(value: String) = Expression(value)
        @JvmStatic fun literal(value: Double) = Expression(value)
        @JvmStatic fun literal(value: Long) = Expression(value)
        @JvmStatic fun literal(value: Boolean) = Expression(value)
        @JvmStatic fun get(key: String) = Expression("get", listOf(Expression(key)))
        @JvmStatic fun zoom() = Expression("zoom", emptyList())
    }
}
