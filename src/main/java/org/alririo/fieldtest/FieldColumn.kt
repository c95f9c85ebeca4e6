package org.alririo.fieldtest

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

// A reconciling vertical container. Views keyed by tag persist across
// updates so a change updates text and surfaces in place instead of
// rebuilding the hierarchy.
class FieldColumn(context: Context) : LinearLayout(context) {
    /**
     * Rows re-set orientation to HORIZONTAL after construction, so this only fixes the default for
     * plain columns and groups.
     */
    init { orientation = VERTICAL }
    /**
     * Holds the views claimed during the current update pass, in the order the content block asked
     * for them. It is meaningful only inside update().
     */
    private val order = mutableListOf<View>()

    /**
     * Adds 0.5 before truncating, so the result rounds to nearest. For example, 10 at density 2.75
     * gives 27.5 + 0.5 = 28.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
    fun padding(left: Int, top: Int, right: Int, bottom: Int) {
        setPadding(dp(left), dp(top), dp(right), dp(bottom))
    }

    /**
     * Runs content, where every child() call claims or creates a view. It then drops unclaimed
     * children and moves each claimed view to its claimed index. Example: children [A, B, C] with
     * content claiming C then A removes B, leaving [A, C]. C moves from index 1 to 0, and A
     * already sits at 1. Newly created views have index -1, so they are only added.
     */
    fun update(content: FieldColumn.() -> Unit) {
        // Clearing first matters if a previous content block threw, because then the clear at the
        // end was skipped.
        order.clear()
        content()
        // Walks backwards so each removal cannot shift the indices still to be visited.
        for (i in childCount - 1 downTo 0) if (getChildAt(i) !in order) removeViewAt(i)
        order.forEachIndexed { target, view ->
            val current = indexOfChild(view)
            if (current != target) {
                // Removing first keeps the view from having two parents positions. Since every
                // earlier target is already settled, reinsertion at target cannot disturb them.
                if (current >= 0) removeViewAt(current)
                addView(view, target)
            }
        }
        // Releases the references once reconciliation is done.
        order.clear()
    }

    // Reuses the child with the same tag and exact class that this pass has not claimed yet, or
    // creates and tags a new one.
    private inline fun <reified T : View> child(key: String, params: LayoutParams, create: () -> T): T {
        // A match needs both the tag and the exact class. The same key with another view type
        // creates a fresh view, and update() then removes the old one as unclaimed. The params
        // argument takes effect only on creation, and a reused view keeps its original layout
        // params.
        val view = (0 until childCount).firstNotNullOfOrNull { index ->
            getChildAt(index).takeIf { it.tag == key && it.javaClass == T::class.java && it !in order } as? T
        } ?: create().apply {
            tag = key; id = generateViewId(); layoutParams = params
        }
        order += view
        return view
    }

    /**
     * Full-width, wrap-content params with a top gap of spacing dp.
     */
    private fun line(spacing: Int = 4) = LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(spacing) }

    /**
     * Nests a vertical FieldColumn that reconciles its own children with its own order list.
     */
    fun group(key: String, params: LayoutParams = line(), content: FieldColumn.() -> Unit) {
        child(key, params) { FieldColumn(context) }.update(content)
    }

    fun row(key: String, content: FieldColumn.() -> Unit) {
        val spacing = line(6); child(key, spacing) {
            FieldColumn(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
        }.update(content)
    }

    /**
     * The background is rebuilt only when the requested tone differs from the one recorded on that
     * child column, so repeated updates with the same tone reuse the existing drawable.
     */
    fun card(key: String, tone: Tone = Tone.PLAIN, content: FieldColumn.() -> Unit) {
        val spacing = line(10); child(key, spacing) {
            FieldColumn(context).apply {
                padding(14, 10, 14, 14)
            }
        }.apply {
            if (appliedTone != tone) {
                background = surface(context, tone.fill, 16, if (tone == Tone.DARK) deep else Line)
                appliedTone = tone
            }
        }.update(content)
    }

    /**
     * Starts null, so the first card() call on a column always sets a background.
     */
    private var appliedTone: Tone? = null

    fun textView(
        key: String,
        value: String,
        size: Int,
        bold: Boolean = false,
        mono: Boolean = false,
        heading: Boolean = false,
        live: Boolean = false,
        color: Int = Ink,
        params: LayoutParams = line()
    ) = child(key, params) {
        // Size, typeface, accessibility flags and colour are applied only when the view is
        // created. On reuse only the text changes.
        TextView(context).apply {
            textSize = size.toFloat()
            typeface = Typeface.create(if (mono) Typeface.MONOSPACE else Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
            isAccessibilityHeading = heading
            accessibilityLiveRegion = if (live) View.ACCESSIBILITY_LIVE_REGION_POLITE
                else View.ACCESSIBILITY_LIVE_REGION_NONE
            setTextColor(color)
            setLineSpacing(dp(2).toFloat(), 1f)
        }
    }.apply { if (text.toString() != value) text = value }

    fun title(key: String, value: String, size: Int = 18, live: Boolean = false) =
        textView(key, value, size, bold = true, heading = true, live = live)
    fun paragraph(key: String, value: String) = textView(key, value, 15)
    fun caption(key: String, value: String, live: Boolean = false, color: Int = Muted, emphasized: Boolean = false) =
        textView(key, value, 14, bold = emphasized, live = live, color = color)
    /**
     * The spoken text defaults to the visible value.
     */
    fun mono(key: String, value: String, size: Int = 16, spoken: String = value) {
        textView(key, value, size, bold = true, mono = true).description(spoken)
    }

    /**
     * Label and value share the width equally. The label is hidden from accessibility, and the
     * value carries the combined "label, value" description so the pair is read once.
     */
    fun detail(key: String, label: String, value: String, numeric: Boolean = false, live: Boolean = false, bordered: Boolean = false) {
        row(key) {
            // A bordered row sits on a stroked surface.
            if (bordered && background == null) {
                background = surface(context, Cream, 8, Line)
                padding(10, 8, 10, 8)
            }
            textView("name", label, 15, params = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(8) }).importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
            textView("value", value, 15, bold = true, mono = numeric, live = live,
                params = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)).apply { gravity = Gravity.END }
                .description("$label，$value")
        }
    }

    fun metrics(key: String, cells: List<Pair<String, String>>) {
        // Large font scales get fewer columns. Five cells at scale 1.0 chunk into rows of 3 and 2,
        // while at 1.3 they chunk into 2, 2 and 1. Rows are keyed by index and cells by label, and
        // a repeated label within one row gets a view of its own.
        val columns = if (resources.configuration.fontScale > 1.25f) 2 else 3
        group(key) { cells.chunked(columns)
            .forEachIndexed { rowIndex, values -> row("row-$rowIndex") { values.forEach { (label, value) ->
                group(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(4) }) {
                    caption("label", label).importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    mono("value", value, spoken = "$label，$value")
                }
            } } } }
    }

    fun notice(key: String, title: String, copy: String, tone: Tone, live: Boolean = true) {
        // The title is a live region by default, so notices are announced as they change.
        card(key, tone) { this.title("title", title, 16, live); paragraph("copy", copy) }
    }

    fun spinner(key: String) {
        // A fixed 32dp square, centred and hidden from accessibility.
        child(key, LayoutParams(dp(32), dp(32)).apply { gravity = Gravity.CENTER_HORIZONTAL }) {
            ProgressBar(context).apply {
                indeterminateTintList = ColorStateList.valueOf(Focus)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        }
    }

    fun progress(key: String, value: Int) {
        child(key, LayoutParams(LayoutParams.MATCH_PARENT, dp(10)).apply { topMargin = dp(8) }) {
            ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                // The maximum is set only at creation. Android's ProgressBar clamps progress to
                // 0..max.
                max = FieldTiming.SLOTS
                progressTintList = ColorStateList.valueOf(Focus)
                progressBackgroundTintList = ColorStateList.valueOf(Line)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        }.apply { if (progress != value) progress = value }
    }

    fun button(
        key: String,
        label: String,
        style: ButtonStyle = ButtonStyle.OUTLINE,
        enabled: Boolean = true,
        width: Int = LayoutParams.MATCH_PARENT,
        description: String = label,
        click: (View) -> Unit
    ) {
        // Full-width buttons get an 8dp top gap, while sized buttons sit flush within their row.
        val spacing = LayoutParams(width, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(if (width == LayoutParams.MATCH_PARENT) 8 else 0)
        }
        child(key, spacing) {
            Button(context).apply {
                isAllCaps = false
                minimumHeight = dp(48); minHeight = dp(48)
                minimumWidth = dp(48); minWidth = dp(48)
                textSize = 16f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                stateListAnimator = null
                // Style, width padding and colours are fixed at creation. A later call with a
                // different style for the same key keeps the old look.
                paddingForWidth(width)
                val fill = when (style) {
                    ButtonStyle.PRIMARY -> mint; ButtonStyle.OUTLINE -> cream; ButtonStyle.QUIET -> Color.TRANSPARENT
                }
                val border = if (style == ButtonStyle.OUTLINE) Line else Color.TRANSPARENT
                background = RippleDrawable(
                    ColorStateList.valueOf(0x300A2A22),
                    StateListDrawable().apply {
                        // StateListDrawable uses the first matching state, so the disabled state
                        // must come before focused, and the empty catch-all must come last.
                        addState(intArrayOf(-android.R.attr.state_enabled), surface(context, Line, 12))
                        addState(intArrayOf(android.R.attr.state_focused), surface(context, fill, 12, Focus, 3))
                        addState(intArrayOf(), surface(context, fill, 12, border))
                    },
                    surface(context, Color.WHITE, 12)
                )
                // The disabled state is listed first for the same first-match reason. Every other
                // state gets Ink.
                setTextColor(ColorStateList(
                    arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()), intArrayOf(Muted, Ink)
                ))
            }
        }.apply {
            if (text.toString() != label) text = label
            // The listener is replaced on every update, so clicks always run the most recent
            // closure.
            this.description(description); if (isEnabled != enabled) isEnabled = enabled; setOnClickListener(click)
        }
    }
    private fun Button.paddingForWidth(width: Int) {
        // Full-width buttons get 16dp horizontal padding and others get 10dp. Vertical padding is
        // always 8dp.
        val horizontal = dp(if (width == LayoutParams.MATCH_PARENT) 16 else 10)
        setPadding(horizontal, dp(8), horizontal, dp(8))
    }
}

/*
 * Holds the app's fixed colour palette and two view helpers. surface builds a rounded, optionally
 * stroked background drawable scaled to screen density, and description sets a view's
 * accessibility text.
 */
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
