/*
 * Checks and converts values read from org.json trees. The is* predicates test shape without
 * throwing and build on each other: isStamp needs isUInt, isId and isUtc, and isUtc rests on
 * epoch's three-step parse. The rest compare numbers by value and format wall-clock deadlines.
 */
package org.alririo.fieldtest

import java.math.BigDecimal
import java.math.BigInteger
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object J{
 private val uuid=Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
 /**
  * One to twenty digits with no leading zero: "0" and "42" pass, while "007" and "-1" fail.
  */
 private val uint=Regex("^(0|[1-9]\\d{0,19})$")
 private val reasonText=Regex("^[a-z0-9][a-z0-9_]*$")
 private val wireInstant=DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
 fun obj(value:Any?)=value is JSONObject; fun array(value:Any?)=value is JSONArray; fun has(value:JSONObject,key:String)=value.has(key); fun isNull(value:Any?)=value==null||value==JSONObject.NULL
 fun isId(value:Any?)=value is String&&uuid.matches(value); fun isUInt(value:Any?)=value is String&&uint.matches(value)
 /**
  * NaN fails the bound check, so NaN and infinities are rejected.
  */
 fun isNumber(value:Any?)=value is Number&&abs(value.toDouble())<=Double.MAX_VALUE; fun isBoolean(value:Any?)=value is Boolean
 fun isReason(value:Any?)=value is String&&value.length<=120&&reasonText.matches(value)
 // Tries an instant, then an offset date-time, then a local date-time taken as UTC.
 fun epoch(text:String?):Long?=if(text==null)null else runCatching{Instant.parse(text).toEpochMilli()}.getOrNull()?:runCatching{OffsetDateTime.parse(text).toInstant().toEpochMilli()}.getOrNull()?:runCatching{LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli()}.getOrNull()
 fun isUtc(value:Any?)=value is String&&epoch(value)!=null
 fun isStamp(value:Any?)=obj(value)&&isUInt((value as JSONObject).opt("monoNs"))&&isId(value.opt("clockDomainId"))&&isId(value.opt("startupId"))&&isUtc(value.opt("wallUtc"))
 fun items(value:Any?):List<Any?> = if(value is JSONArray) (0 until value.length()).map(value::opt) else emptyList()
 /**
  * Numbers drop any fraction via their decimal text, so 3.7 gives 3; types other than numbers and
  * strings yield zero.
  */
 fun big(value:Any?):BigInteger=when(value){is Number->BigDecimal(value.toString()).toBigInteger();is String->BigInteger(value);else->BigInteger.ZERO}
 /**
  * 1 and 1.0 compare equal; non-numbers use plain equality.
  */
 fun same(left:Any?,right:Any?):Boolean=if(left is Number&&right is Number)BigDecimal(left.toString()).compareTo(BigDecimal(right.toString()))==0 else left==right
 fun oneOf(value:Any?,vararg allowed:String)=value is String&&allowed.contains(value)
 /**
  * Adds ms to the stamp's wall time and prints the result in UTC with exactly three fraction
  * digits.
  */
 fun deadlineUtc(from:FieldStamp,ms:Long)=wireInstant.format(Instant.ofEpochMilli(from.wall.toEpochMilli()+ms))
 /**
  * Yields NaN instead of null when the wall time does not parse.
  */
 fun wall(stamp:FieldStamp)=epoch(stamp.wall.toString())?.toDouble()?:Double.NaN
}
