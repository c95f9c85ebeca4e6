package org.alririo.fieldtest

/** How FieldColumn draws a button: filled, outlined (the default) or bare text. */
enum class ButtonStyle { PRIMARY, OUTLINE, QUIET }
