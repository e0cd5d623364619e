package work.constraints

// Log tag of the network constraint's fallback.
object ConstraintLogTag {
  const val TAG = "NetworkConstraint"
}

// Sent when the constraints are known not to hold; reason is the stop reason passed on.
class ConstraintsNotMet(val reason: Int)

// The network constraint, whose fallback watchFallback runs.
class NetworkConstraintController
