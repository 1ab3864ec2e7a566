package unified.vpn.sdk

/**
 * Routes sockets past the VPN tunnel, handed in by the caller of [SocketProtector]
 */
interface VpnRouter {
    /**
     * Keeps [socket] out of the tunnel
     * @return true when the socket was bypassed
     */
    fun bypassSocket(socket: Int): Boolean
}
