/*
 * Carries one sample record: id, capture time, permission string and optional accuracy.
 */
package org.alririo.fieldtest

class PeerSample(val sampleId: String, val capturedUtc: String, val permission: String, val accuracyM: Double?)
