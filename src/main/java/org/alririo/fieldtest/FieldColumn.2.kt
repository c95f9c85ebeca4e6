/*
 * Holds the app's fixed colour palette and two view helpers. surface builds a rounded, optionally
 * stroked background drawable scaled to screen density, and description sets a view's
 * accessibility text.
 */
package org.alririo.fieldtest

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View

private val Paper = Color.rgb(242, 241, 231)
private val Cream = Color.rgb(255, 253, 247)
private val Deep = Color.rgb(10, 42, 34)
private val Mint = Color.rgb(156, 238, 196)
@Suppress("LocalVariableName") internal val Ink = Color.rgb(16, 47, 38)
@Suppress("LocalVariableName") internal val Muted = Color.rgb(73, 94, 83)
@Suppress("LocalVariableName") internal val Line = Color.rgb(207, 216, 194)
@Suppress("LocalVariableName") internal val Focus = Color.rgb(29, 94, 73)

val paper: Int
    get() = Paper

val cream: Int
    get() = Cream

val deep: Int
    get() = Deep

val mint: Int
    get() = Mint

fun surface(
    context: Context,
    fill: Int,
    radius: Int,
    stroke: Int = 0,
    strokeWidth: Int = 1
): GradientDrawable = GradientDrawable().apply {
    setColor(fill)
    cornerRadius = radius * context.resources.displayMetrics.density
    // Radius and stroke width are given in dp, and the stroke width is rounded to the nearest
    // pixel, so strokeWidth 1 at density 2.75 gives 3 px. The default stroke colour 0 is fully
    // transparent.
    setStroke((strokeWidth * context.resources.displayMetrics.density + 0.5f).toInt(), stroke)
}

fun View.description(value: String) {
    // Assigns only when the text differs, which skips a redundant update.
    if (contentDescription?.toString() != value) contentDescription = value
}
