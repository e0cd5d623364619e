package j2

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow

// A channel flow whose block b fills the producer.
abstract class b_2 {
  abstract suspend fun b(producer: ProducerScope<Any?>)
}

// An operator over the upstream flow d.
open class c_2(@JvmField val d: Flow<Any?>)
