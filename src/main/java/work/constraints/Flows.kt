package work.constraints

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow

// A channel flow whose fill block sends its values into the producer.
abstract class ProducerFlow {
  abstract suspend fun fill(producer: ProducerScope<Any?>)
}

// An operator over the upstream flow.
open class UpstreamFlow(@JvmField val upstream: Flow<Any?>)
