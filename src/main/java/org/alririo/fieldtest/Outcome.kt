/*
 * Three mutually exclusive end states: completed, partial or interrupted.
 */
package org.alririo.fieldtest

enum class Outcome { COMPLETED, PARTIAL, INTERRUPTED }
