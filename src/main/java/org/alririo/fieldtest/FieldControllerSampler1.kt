/*
 * Adapts a two-argument function to FieldController.environmentChanged, passing both arguments
 * unchanged.
 */
package org.alririo.fieldtest

internal class FieldControllerSampler1(private val receiver: FieldController) : Function2<String, FieldStamp, Unit> {
  override fun invoke(p1: String, p2: FieldStamp) {
    receiver.environmentChanged(p1, p2)
  }
}
