package work.constraints.trackers

object TrackerLogTag {
  const val TAG = "ConstraintTracker"
}

// Tracks one constraint's state for the listeners added under lock.
abstract class ConstraintTracker {
  val lock = Any()
  val listeners = LinkedHashSet<Any>()
  var state: Any? = null

  abstract fun initialState(): Any?

  abstract fun startTracking()

  abstract fun stopTracking()
}
