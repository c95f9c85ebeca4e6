/*
 * Function object that forwards a stamp and a callback unchanged to
 * DeviceFixtures.locationCallback.
 */
package org.alririo.fieldtest

internal class FieldControllerSampler3(private val receiver: DeviceFixtures) : Function2<FieldStamp, () -> Unit, Unit> {
  override fun invoke(p1: FieldStamp, p2: () -> Unit) {
    receiver.locationCallback(p1, p2)
  }
}
