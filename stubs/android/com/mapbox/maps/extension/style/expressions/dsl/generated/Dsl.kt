// Stands in for the Mapbox Maps SDK's expression DSL (com.mapbox.maps.extension.style.expressions.dsl).
package com.mapbox.maps.extension.style.expressions.dsl.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression

fun get(block: Expression.ExpressionBuilder.() -> Unit): Expression = Expression.ExpressionBuilder("get").apply(block).build()

fun get(key: String): Expression = Expression.get(key)

fun has(block: Expression.ExpressionBuilder.() -> Unit): Expression = Expression.ExpressionBuilder("has").apply(block).build()

fun not(block: Expression.ExpressionBuilder.() -> Unit): Expression = Expression.ExpressionBuilder("!").apply(block).build()

fun all(block: Expression.ExpressionBuilder.() -> Unit): Expression = Expression.ExpressionBuilder("all").apply(block).build()

fun gt(block: Expression.ExpressionBuilder.() -> Unit): Expression = Expression.ExpressionBuilder(">").apply(block).build()

fun format(block: Expression.FormatBuilder.() -> Unit): Expression = Expression.FormatBuilder().apply(block).build()
