package unified.vpn.sdk

import android.os.Parcelable
import java.util.concurrent.Executor

/**
 * Thread-wrap listener that executes callback methods for [VpnTransportCallback]
 * in a predetermined [Executor]
 */
class VpnTransportThreadWrapCallback
 /**
  * Each call only queues work on the executor and returns at once. Delivery order between events
  * follows the executor; a single-threaded executor keeps them in order.
  */
 constructor(
    private val listener: VpnTransportCallback,
    private val executor: Executor,
) : VpnTransportCallback {
    /**
     * Handles [VpnTransportCallback.onVpnTransportConnected]
     * in provided executor thread
     */
    override fun onVpnTransportConnected() {
        executor.execute { listener.onVpnTransportConnected() }
    }

    /**
     * Handles [VpnTransportCallback.onVpnTransportDisconnected]
     * in provided executor thread
     */
    override fun onVpnTransportDisconnected(e: VpnTransportException) {
        executor.execute {
            listener.onVpnTransportDisconnected(
                e,
            )
        }
    }

    /**
     * Handles [VpnTransportCallback.onTrafficUpdate]
     * in provided executor thread
     */
    override fun onTrafficUpdate(
        bytesTx: Long,
        bytesRx: Long,
    ) {
        // The byte counts are captured at call time, so the listener receives the values as they
        // were when queued.
        executor.execute { listener.onTrafficUpdate(bytesTx, bytesRx) }
    }

    /**
     * Emits parcelable object used by a certain transport
     */
    override fun onVpnCall(argument: Parcelable) {
        executor.execute { listener.onVpnCall(argument) }
    }
}
