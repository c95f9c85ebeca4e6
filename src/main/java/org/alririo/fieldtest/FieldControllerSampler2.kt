/*
 * Function object that forwards each call to FieldController.locationSampled with the same
 * arguments.
 */
package org.alririo.fieldtest

internal class FieldControllerSampler2(private val receiver: FieldController) : Function2<TakenLocation, FieldStamp, Unit> {
  override fun invoke(p1: TakenLocation, p2: FieldStamp) {
    receiver.locationSampled(p1, p2)
  }
}
