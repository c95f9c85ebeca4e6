/*
 * Names the validator function shape and the key-to-check list that obj takes.
 */
package org.alririo.fieldtest

/**
 * null means valid; anything else is a problem code.
 */
typealias Check = (Any?) -> String?
typealias Spec = List<Pair<String, Check>>
