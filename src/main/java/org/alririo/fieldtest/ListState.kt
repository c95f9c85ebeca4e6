package org.alririo.fieldtest

/** Where the open-session list stands: being read, read, or failed. */
enum class ListState { LOADING, READY, FAILED }
