/*
 * Holds one intent's decision state: status, timing stamps, confirmations and withdrawals by role,
 * and missing roles.
 */
package org.alririo.fieldtest

class IntentRecord(val intentId:String,val sessionId:String,val status:String,val acceptedAt:FieldStamp,
 val deadlineUtc:String,val decidedAt:FieldStamp?,val confirmations:Map<String,Confirmation>,
 val runId:String?,val missing:List<String>,val withdrawn:Map<String,Withdrawal> =emptyMap()){
  val waiting get()=status=="waiting"
  /**
   * A role counts as confirmed only when its map entry is non-null.
   */
  fun confirmed(role:String)=confirmations[role]!=null
}
