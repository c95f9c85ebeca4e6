/*
 * A no-argument function that calls FieldController.locationStateChanged each time it runs.
 */
package org.alririo.fieldtest

internal class FieldControllerSampler4(private val receiver: FieldController) : () -> Unit {
  override fun invoke() {
    receiver.locationStateChanged()
  }
}
