/*
 * Issues judgment queries one at a time, asking the server again about an original event, either
 * from a manual request or from the owner store's pending entries when the role is "A". pump
 * drives everything: it takes the oldest manual request first, otherwise the first unclaimed
 * pending entry, keeps starts at least 250 ms apart, submits a frame and sets a 2000 ms reply
 * timeout. A reply, an error, a confirmation, the timeout or a disconnect releases the in-flight
 * query and pumps again. Without a generation, pending entries are only recorded as expired
 * offline.
 */
package org.alririo.fieldtest

import org.json.JSONObject

internal class JudgmentQueries(
  private val owner: FieldController,
  private val resolved: (WireFrame, original: FieldStamp) -> Unit,
) {
  private data class Manual(
    val event: String,
    val diagnostic: String?,
    val trigger: String = "manual",
  )

  private data class Query(
    val id: String,
    val event: String,
    val session: String,
    val generation: String,
    val trigger: String,
    val start: FieldStamp,
    val links: JSONObject,
    val message: String,
    val diagnostic: String?,
  )

  /**
   * Manual requests are served in FIFO order ahead of automatic candidates, and the head is
   * removed only once a query for it has been built.
   */
  private val manual = ArrayDeque<Manual>()
  /**
   * Events already queried automatically in this binding, which pump skips; bind and newSession
   * clear them.
   */
  private val claimed = mutableSetOf<String>()
  /**
   * Makes each offline expiry be recorded only once per session.
   */
  private val expiredOffline = mutableSetOf<String>()
  /**
   * Holds submitted queries by attempt id, and keeps them after release, so a late reply can still
   * be matched and recorded.
   */
  private val issued = mutableMapOf<String, Query>()
  private var current: Query? = null
  private var lastStart = 0L
  /**
   * A scheduled callback pumps only if wake still equals the ticket it captured, so any increment
   * cancels pending wakeups.
   */
  private var wake = 0L
  /**
   * Keeps claimed and issued, so automatic events are not asked again and late replies still
   * match.
   */
  fun clearBinding(reason: String) {
    current?.let { release(it, "offline", reason) }
    manual.clear()
    wake += 1
  }

  fun disconnect() {
    clearBinding("connection_lost")
    pump()
  }

  fun newSession() {
    current = null
    lastStart = 0L
    claimed.clear()
    expiredOffline.clear()
    issued.clear()
    manual.clear()
    wake += 1
  }

  /**
   * Clearing claimed lets every pending event be queried once more over the new binding, while
   * queued manual requests survive.
   */
  fun bind() {
    current = null
    lastStart = 0L
    claimed.clear()
    pump()
  }

  private fun release(query: Query, outcome: String, reason: String? = null, location: JSONObject? = null) {
    if (current?.id == query.id) current = null
    owner.record(
      "query_released",
      query.links,
      detail(outcome, query.trigger, reason),
      generation = query.generation,
      location = location ?: owner.locationReference(),
    )
  }

  private fun detail(outcome: String, trigger: String, reason: String? = null) =
    json("kind" to "query", "outcome" to outcome, "trigger" to trigger, "inFlight" to if (current == null) 0 else 1, "reason" to reason)

  fun confirmed(session: String, event: String) {
    // Manual queries ignore confirmations and end only by reply, error or timeout.
    current?.takeIf { it.session == session && it.event == event && it.trigger != "manual" }?.let { release(it, "confirmed") }
  }

  fun request(event: String, trigger: String, diagnostic: String? = null) {
    // A request matching a queued or in-flight query on event, trigger and diagnostic is dropped,
    // but pump still runs.
    if (manual.none { it.event == event && it.trigger == trigger && it.diagnostic == diagnostic } &&
      current?.takeIf { it.event == event && it.trigger == trigger && it.diagnostic == diagnostic } == null
    ) manual += Manual(event, diagnostic, trigger)
    pump()
  }

  fun pump() {
    val ticket = wake + 1
    wake = ticket
    val session = owner.session ?: return
    val stamp = owner.clock.now()
    val generation = owner.generation
    val candidates =
      if (owner.role == "A") owner.store.pending(session, generation, stamp.domain)
      else emptyList()
    if (generation == null) {
      // Entries without a deadline, or whose deadline has passed, count as expired while offline.
      val (expired, waiting) = candidates.partition { it.deadline?.let { deadline -> deadline <= stamp.ns } ?: true }
      expired.filter { expiredOffline.add(it.event) }.forEach {
        owner.record("query_expired", it.links, detail("offline", "timeout", "no_connection"), stamp)
      }
      waiting.mapNotNull { it.deadline }.minOrNull()?.let { schedule(ticket, it, stamp.ns); return }
    } else if (current == null) {
      val automatic = candidates.firstOrNull { it.event !in claimed }
      val active = manual.firstOrNull()
      // With no manual request and no automatic candidate, pump returns without scheduling
      // anything.
      val earliest = if (active != null) stamp.ns else (automatic ?: return).deadline ?: stamp.ns
      // Queries are started at least 250 ms apart.
      val wait = maxOf(earliest, lastStart + 250_000_000L)
      // Example: lastStart 1_000_000_000, now 1_100_000_000, due now, gives wait 1_250_000_000 and
      // a wakeup 150 ms later.
      if (wait > stamp.ns) { schedule(ticket, wait, stamp.ns); return }
      val event = active?.event ?: automatic!!.event
      val trigger = active?.trigger ?: automatic!!.trigger
      val id = id()
      val correlation = id()
      val links = owner.flow.linksOf(automatic?.takeIf { it.event == event }?.links).with("originalEventId" to event, "queryAttemptId" to id, "diagnosticId" to active?.diagnostic, "messageId" to correlation)
      val frame = WireFrame("judgment.query", session, generation, json("originalEventId" to event, "queryAttemptId" to id, "trigger" to trigger), correlation, links = links)
      val start = owner.clock.now()
      val query = Query(id, event, session, generation, trigger, start, links, correlation, active?.diagnostic)
      if (active != null) manual.removeAt(0)
      current = query
      owner.status = "正在按原事件补查"
      owner.record("query_claimed", query.links, detail("in_flight", trigger), start, "ws", "outbound")
      val delivery = owner.submit(frame, id)
      val sent = delivery.sent
      val location = delivery.evidence?.reference() ?: owner.locationReference(start)
      // Spacing is measured from after submit returns, not from start.
      lastStart = owner.clock.now().ns
      // Only automatic events are marked claimed.
      if (active == null) claimed += event
      if (!sent) {
        release(query, "rejected", delivery.reason ?: "connection_rejected", location)
        query.diagnostic?.let { owner.actions.finishDiagnostic(it, "not_executed", start, null, "connection_rejected") }
        // A rejected manual request is already dequeued and is not retried here.
        owner.flow.retry(owner.flow.currentStepId); pump(); return
      }
      issued[id] = query
      // The timeout acts only if this query is still in flight, so a reply or error that released
      // it first wins.
      owner.later(FieldTiming.QUERY_TIMEOUT) {
        if (current?.id == query.id) {
          release(query, "timeout", "reply_timeout", location)
          query.diagnostic?.let { owner.actions.finishDiagnostic(it, "execution_unobserved", start, start, "reply_timeout") }
          pump()
        }
      }
    }
  }

  private fun schedule(ticket: Long, deadline: Long, now: Long) {
    // Nanoseconds rounded up to whole milliseconds.
    owner.later(((deadline - now + 999_999) / 1_000_000)) { if (wake == ticket) pump() }
  }

  fun reply(frame: WireFrame, at: FieldStamp) {
    val payload = frame.payload
    val id = payload.getString("queryAttemptId")
    val query = issued[id] ?: return
    // Drops replies whose event, generation, session or correlation differs from what was sent.
    if (query.event != payload.getString("originalEventId") || frame.generation != query.generation || frame.session != query.session || frame.correlation != query.message) return
    val found = string(payload, "status") == "found" && payload.optJSONObject("judgment") != null
    val links = query.links.with("messageId" to frame.message)
    owner.record("query_reply", links, detail(if (found) "confirmed" else "unconfirmed", query.trigger), at, "ws", "inbound", generation = query.generation)
    // A reply that arrives after the timeout is still recorded, but it releases nothing and
    // finishes no diagnostic.
    if (current?.id == query.id) { release(query, if (found) "confirmed" else "unconfirmed"); query.diagnostic?.let { owner.actions.finishDiagnostic(it, "executed", query.start, query.start, null) } }
    // Only found judgments tagged with the owner's current runId are passed to resolved.
    if (found && string(query.links, "runId") == owner.runId) {
      if (owner.generation == query.generation && current == null && owner.status == "正在按原事件补查") owner.status = ""
      resolved(frame.copy(links = links), at)
    } else if (!found && owner.generation == query.generation) {
      owner.status = "补查未确认 · 保留原事件"
    }
    pump()
  }

  fun error(request: String?) {
    val query = current ?: return
    // Errors are matched only against the in-flight query's correlation id.
    if (request != query.message) return
    release(query, "rejected", "server_rejected")
    query.diagnostic?.let { owner.actions.finishDiagnostic(it, "not_executed", query.start, query.start, "server_rejected") }
    pump()
  }
}
