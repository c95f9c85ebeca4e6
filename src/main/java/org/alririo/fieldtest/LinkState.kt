package org.alririo.fieldtest

/** The state of one connection as the screen shows it. */
enum class LinkState { ONLINE, OFFLINE, RECONNECTING, SYNCING }
