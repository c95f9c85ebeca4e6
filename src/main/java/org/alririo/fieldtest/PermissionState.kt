/*
 * Names the three permission states: not yet asked, granted, or denied.
 */
package org.alririo.fieldtest

enum class PermissionState { PROMPT, GRANTED, DENIED }
