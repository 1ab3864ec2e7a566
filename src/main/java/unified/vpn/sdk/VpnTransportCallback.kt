package unified.vpn.sdk

import android.os.Parcelable

/**
 * Every method has an empty default body, so an implementer overrides only the events it needs.
 * Note that bytesTx comes before bytesRx in onTrafficUpdate.
 */
interface VpnTransportCallback {
    /**
     * Calls when transport is connected
     */
    fun onVpnTransportConnected() {
        // no impl
    }

    /**
     * Calls by transport when the connection was lost or some error occured
     *
     * @param e exception
     */
    fun onVpnTransportDisconnected(e: VpnTransportException) {
        // no impl
    }

    /**
     * Calls when an update for data statistics is available.
     *
     * @param bytesRx for received data
     * @param bytesTx for sent data
     */
    fun onTrafficUpdate(
        bytesTx: Long,
        bytesRx: Long,
    ) {
        // no impl
    }

    /**
     * Emits parcelable object used by a certain transport
     */
    fun onVpnCall(argument: Parcelable) {
        // no impl
    }
}
