package unified.vpn.sdk

import android.net.Network

/**
 * Gives the current [Network], handed in by the caller of [SocketProtector]
 */
interface NetworkSource {
    /**
     * The current network, null when there is none
     */
    val network: Network?
}
