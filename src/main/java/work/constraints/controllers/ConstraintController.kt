package work.constraints.controllers

import kotlinx.coroutines.channels.ProducerScope
import work.constraints.trackers.ConstraintTracker

open class ConstraintController(val tracker: ConstraintTracker)

// Hands each state the tracker reports to the producer.
class ConstraintListener(val controller: ConstraintController, val producer: ProducerScope<Any?>) {
  fun onValue(value: Any?) {
    producer.trySend(value)
  }
}

// The awaitClose block: removes the listener and stops the tracker when none is left.
class CloseCallback(val kind: Int, val controller: ConstraintController, val listener: ConstraintListener) : () -> Unit {
  override fun invoke() {
    val tracker = controller.tracker
    synchronized(tracker.lock) {
      if (tracker.listeners.remove(listener) && tracker.listeners.isEmpty()) tracker.stopTracking()
    }
  }
}
