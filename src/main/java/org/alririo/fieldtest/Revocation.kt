/*
 * Pairs a revocation reason with the time string at which it happened.
 */
package org.alririo.fieldtest

class Revocation(val reason: String, val at: String)
