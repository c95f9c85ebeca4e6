/*
 * Maps each message tone to its background fill colour.
 */
package org.alririo.fieldtest

import android.graphics.Color

enum class Tone(val fill: Int) {
    PLAIN(cream),
    DARK(deep),
    INFO(Color.rgb(229, 245, 231)),
    WARNING(Color.rgb(255, 246, 227)),
    ERROR(Color.rgb(251, 234, 228)),
}
