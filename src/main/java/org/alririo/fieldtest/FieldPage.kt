/*
 * Lists the screens the field test can show, from home to terminal.
 */
package org.alririo.fieldtest

enum class FieldPage {
  HOME,
  LOCATING,
  ERROR,
  WAITING,
  READY,
  CONFIRMING,
  RUNNING,
  CLOSING,
  TERMINAL
}
