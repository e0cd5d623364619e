package work.constraints

import androidx.work.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import work.constraints.controllers.CloseCallback
import work.constraints.controllers.ConstraintController
import work.constraints.controllers.ConstraintListener
import work.constraints.trackers.TrackerLogTag

// If no network callback arrives within a second, report the constraints as not met.
internal suspend fun NetworkConstraintController.watchFallback(
  scope: CoroutineScope,
  producer: ProducerScope<Any?>,
) {
  // delay is cancellable, so cancelling the scope within the second skips the fallback.
  delay(1000)
  Logger.get()
    .debug(
      ConstraintLogTag.TAG,
      "NetworkRequestConstraintController didn't receive neither onCapabilitiesChanged/onLost callback, sending `ConstraintsNotMet` after 1000 ms",
    )

  // trySend never suspends; on a closed channel the value is dropped.
  producer.trySend(ConstraintsNotMet(7))
}

// Registers a listener on the tracker (starting it for the first listener) and keeps the
// producer open until it is closed.
internal suspend fun ConstraintController.trackConstraints(producer: ProducerScope<Any?>) {
  val listener = ConstraintListener(this, producer)
  val tracker = this.tracker

  // The add, size check and start share tracker.lock so only the first listener resets state and
  // starts tracking.
  synchronized(tracker.lock) {
    if (tracker.listeners.add(listener)) {
      if (tracker.listeners.size == 1) {
        tracker.state = tracker.initialState()

        Logger.get()
          .debug(
            TrackerLogTag.TAG,
            "${tracker.javaClass.simpleName}: initial state = ${tracker.state}",
          )
        tracker.startTracking()
      }
      // Each newly added listener gets the current state at once instead of waiting for the next
      // change.
      listener.onValue(tracker.state)
    }
  }

  producer.awaitClose(CloseCallback(0, this, listener))
}

// Collects the channel flow into the given producer.
internal suspend fun ProducerFlow.collectInto(producer: ProducerScope<Any?>) {
  fill(producer)
}

// Collects the upstream flow of the operator into the given collector.
internal suspend fun UpstreamFlow.collectUpstream(collector: FlowCollector<Any?>) {
  upstream.collect(collector)
}

internal suspend fun FlowCollector<Any?>.forward(value: Any?) {
  emit(value)
}
